/*
 * Base screen for the main menu items: it inflates the layout a subclass names, wires the title
 * bar, then lets the subclass fill in content and adds two optional drop-down overlays (a device
 * list and an option menu), each with a dimmed backdrop. Overlay views are shared fields;
 * subclasses must call setupDeviceSelector or setupOptionMenu before the matching toggle method
 * works. Both toggles slide the list in or out over 200 ms and keep menuVisible in step with what
 * is on screen. Device lookups read the session's device list, and the last chosen device is
 * restored from the "lastDevice" preference. startActivityForResult blocks a second launch until
 * the fragment resumes again.
 */
package com.tallazo.security.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tallazo.security.adapter.DeviceListAdapter;
import com.tallazo.security.adapter.OptionMenuAdapter;
import com.tallazo.security.activity.Main;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.model.Device;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.utils.DialogUtils;

import java.util.List;

import kr.co.hcncctv.security.R;

/**
 * 메인 메뉴 항목들의 기반 화면
 */
public abstract class BaseMenuFragment extends Fragment {
    /**
     * Found by setupTitleBar under R.id.title_bar; stays null when the layout has no such view,
     * and bringViewsToFront then skips it.
     */
    protected ViewGroup titleBar = null;

    /**
     * Shared by setupDeviceSelector and setupOptionMenu; whichever runs first looks it up, and the
     * other keeps that value.
     */
    protected ViewGroup selectAreaLayer = null;
    /**
     * These three are filled by setupDeviceSelector; toggleDeviceList and the select-area button
     * use deviceListView and dimmedLayer directly.
     */
    protected DeviceListAdapter deviceAdapter = null;
    protected ListView deviceListView = null;
    protected View dimmedLayer = null;

    /**
     * These three are filled by setupOptionMenu; toggleOptionMenu checks optionMenuView for null
     * before using them.
     */
    protected OptionMenuAdapter optionAdapter = null;
    protected ListView optionMenuView = null;
    protected View optionDimmedLayer = null;

    // AsyncTask 객체
    protected AsyncTask currentTask = null;
    /**
     * Set by createHandler, which onCreate calls; the base version leaves it null.
     */
    protected Handler handler = null;

    protected BaseMenuFragment parentFragment = null;

    // 하위 보안구역 선택 메뉴 표시/닫기 이벤트 알림용
    protected VisibilityListener visibilityListener = null;

    // 메뉴 표시 중 여부 (하위 구역선택 또는 오른쪽 설정 메뉴가 열린 상황)
    public boolean menuVisible = false;

    public boolean pendingRefresh = false;

    // View 파괴 여부
    protected boolean viewDestroyed = false;
    // startActivityForResult() 두번 불리기 방지
    protected boolean startPending = false;

    /**
     * 레이아웃 ID를 지정한다.
     */
    protected abstract int getLayoutResId();

    /**
     * 화면 내용을 구성한다.
     */
    protected abstract void setupContent(ViewGroup view);

    /**
     * View가 완전히 생성된 후 초기화 작업을 수행한다.
     */
    protected void onViewsReady(ViewGroup view) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters here. The title bar comes first so setupContent can use titleBar.
        // bringViewsToFront follows so overlays set up during setupContent sit above the content,
        // and onViewsReady runs last on the finished tree. If getView() is null, none of this runs.
        super.onActivityCreated(savedInstanceState);
        ViewGroup view = (ViewGroup) getView();
        if (view == null) {
            return;
        }

        setupTitleBar(view);
        setupContent(view);
        bringViewsToFront();
        onViewsReady(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate comes before onActivityCreated, so a handler made by an override exists before
        // setupContent and onViewsReady run.
        createHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The flag is set before anything else so code checking viewDestroyed sees it during
        // teardown. When getActivity() is null, open dialogs and child views are left as is.
        viewDestroyed = true;

        // Stops any running task before the views it might touch are cleared.
        cancelTask();

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        DialogUtils.dismissDialogs(activity);

        ViewGroup view = (ViewGroup) getView();
        if (view != null) {
            // Detaching the children leaves the fragment's root empty, so later view lookups on it
            // find nothing.
            view.removeAllViews();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup view = (ViewGroup) getView();
        if (view == null) {
            return;
        }

        // setupContent is not run again, so the existing views and adapters are kept; only the
        // overlay order and onViewsReady work are redone.
        bringViewsToFront();
        onViewsReady(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing startPending here lets the next startActivityForResult call go through.
        startPending = false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A second call while startPending is set is dropped with a log line, so a double tap
        // launches only once.
        if (startPending) {
            Log.i("3R_Fragment", "Avoid duplicated execute");
            return;
        }
        startPending = true;
        super.startActivityForResult(intent, requestCode);
    }

    // 하위 보안구역 선택 메뉴, 오른쪽 설정 메뉴 등 오버레이 표시 닫기
    public void closeOverlays() {
        // The option menu wins when both are open, so one call closes at most one overlay.
        if (optionMenuView != null && optionMenuView.getVisibility() == ListView.VISIBLE) {
            toggleOptionMenu(false);
        } else if (deviceListView != null && deviceListView.getVisibility() == ListView.VISIBLE) {
            toggleDeviceList(false);
        }
    }

    public void onRefresh() {
    }

    /**
     * Main calls this each time the side menu opens or closes. Nothing to do by default.
     */
    public void onSideMenuToggle() {
    }

    public void onNetworkStateChanged(int state) {
    }

    /**
     * By default any target may replace this screen.
     */
    public boolean canReplaceWith(BaseMenuFragment target) {
        return true;
    }

    public boolean usesDarkStyle() {
        return false;
    }

    public boolean allowsRotation() {
        return false;
    }

    public void launchIntent(Intent intent) {
        // Goes through startActivityForResult with request code -1, so the duplicate guard applies.
        startActivityForResult(intent, -1);
    }

    /**
     * Only the device list reports to this: onShown fires before the slide-in starts, and onHidden
     * after the slide-out ends.
     */
    interface VisibilityListener {
        void onShown();

        void onHidden();
    }

    /**
     * The cast needs the hosting activity to be Main; getActivity() gives null once the fragment
     * is detached.
     */
    protected Main getMainActivity() {
        return (Main) getActivity();
    }

    protected void cancelTask() {
        if (currentTask != null) {
            // cancel(true) may interrupt the task's thread; the field is not cleared, and
            // cancelling an already cancelled task just returns false.
            currentTask.cancel(true);
        }
    }

    protected void createHandler() {
        handler = null;
    }

    /**
     * 타이틀바 표시 여부 결정
     */
    protected void setTitleBarVisible(boolean visible) {
        // Needs setupTitleBar to have found a title bar first.
        titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void bringViewsToFront() {
        // Each bringToFront raises a view above its siblings, so the last call ends on top: among
        // siblings, the title bar sits over the option menu, which sits over its dimmed layer,
        // which sits over the area layer.
        if (selectAreaLayer != null) {
            selectAreaLayer.bringToFront();
        }

        if (optionDimmedLayer != null) {
            optionDimmedLayer.bringToFront();
        }
        if (optionMenuView != null) {
            optionMenuView.bringToFront();
        }

        if (titleBar != null) {
            titleBar.bringToFront();
        }
    }

    protected void setupTitleBar(ViewGroup view) {
        titleBar = (ViewGroup) view.findViewById(R.id.title_bar);

        // 좌측 기본 메뉴(왼쪽 아이콘)
        ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_btn);
        if (menuButton != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The left button opens the side menu on the Main activity.
                    getMainActivity().openSideMenu(true);
                }
            });
        }

        // 우측 옵션 메뉴(오른쪽 아이콘)
        ImageButton optionButton = (ImageButton) view.findViewById(R.id.option_btn);
        if (optionButton != null) {
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows only when the option adapter has items and the menu is not already
                    // visible; with 0 items, or when it is open, false is passed, which slides it
                    // closed.
                    boolean isVisible = optionAdapter != null && optionAdapter.getCount() > 0 ?
                            (optionMenuView.getVisibility() != View.VISIBLE) : false;
                    toggleOptionMenu(isVisible);
                }
            });
        }

        // 가운데 하위 보안구역 선택 메뉴 (보안구역 명 Button)
        ImageButton selectAreaButton = (ImageButton) view.findViewById(R.id.select_security_area_btn);
        if (selectAreaButton != null) {
            selectAreaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is only wired when it is in the layout, but the toggle still
                    // needs setupDeviceSelector to have set deviceListView.
                    toggleDeviceList(deviceListView.getVisibility() != View.VISIBLE);
                }
            });
            List<Device> deviceList = SessionManager.getDeviceList();
            // With 1 device, or none loaded, there is nothing to switch to, so the button is
            // hidden; INVISIBLE keeps its space in the title bar.
            if (deviceList == null || deviceList.size() < 2) {
                selectAreaButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void setupDeviceSelector(ViewGroup rootView) {
        // 보안구역 선택 레이어 초기화
        if (selectAreaLayer == null) {
            selectAreaLayer = (ViewGroup) rootView.findViewById(R.id.select_security_area_layer);
        }

        Context c = getContext();
        if (c == null) {
            return;
        }
        // A new adapter is made on each call; the device list is loaded into it and the current
        // device is marked selected.
        deviceAdapter = new DeviceListAdapter(c);
        List<Device> deviceList = SessionManager.getDeviceList();
        if (deviceList != null) {
            deviceAdapter.setDevices(deviceList);
            Device selectedDevice = SessionManager.getCurrentDevice();
            deviceAdapter.setSelectedDevice(selectedDevice);
        }
        deviceListView = (ListView) rootView.findViewById(R.id.device_listview);
        deviceListView.setAdapter(deviceAdapter);

        dimmedLayer = rootView.findViewById(R.id.listview_dimmed_layer);
        // Tapping the dimmed backdrop slides the list closed.
        dimmedLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDeviceList(false);
            }
        });
    }

    /**
     * Returns the index of the device made current, or -1 without a context or when the account has
     * no devices. A null or unknown saved serial falls back to the first device, so with 3 devices
     * and no match the result is 0.
     */
    protected int restoreLastDevice() {
        Context c = getContext();
        if (c == null) {
            return -1;
        }

        SharedPreferences prefs = PrefsHelper.getPreferences(c);
        String lastDeviceSerial = prefs.getString("lastDevice", null);
        List<Device> deviceList = SessionManager.getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) {
            new Exception("No device list on account").printStackTrace();
            return -1;
        }

        for (int i = 0; i < deviceList.size(); i++) {
            Device device = deviceList.get(i);
            // device.deviceId must not be null here. A null saved serial simply never matches.
            if (device.deviceId.equals(lastDeviceSerial)) {
                SessionManager.setCurrentDevice(device);
                return i;
            }
        }

        // 첫 장치를 기본으로.
        if (DebugConfig.debugMode) {
            Log.v("3R_Fragment", "No selected device, set first device as default");
        }
        SessionManager.setCurrentDevice(deviceList.get(0));
        return 0;
    }

    protected BaseMenuFragment replaceFragment(Class<? extends BaseMenuFragment> fragmentClass) {
        try {
            BaseMenuFragment fragment = fragmentClass.newInstance();
            getMainActivity().replaceFragment(fragment);
            return fragment;
        } catch (java.lang.InstantiationException ie) {
            ie.printStackTrace();
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        }
        return null;
    }

    protected void updateMenuVisibility() {
        // True while either overlay is VISIBLE; overlays only become INVISIBLE when the hide
        // animation ends, so the flag stays true until then.
        menuVisible =
                (optionMenuView != null && optionMenuView.getVisibility() == ListView.VISIBLE) ||
                        (deviceListView != null && deviceListView.getVisibility() == ListView.VISIBLE);
    }

    /**
     * Returns the list position whose deviceId equals deviceSerial, or -1 when the list is missing
     * or nothing matches.
     */
    protected int findDeviceIndex(String deviceSerial) {
        List<Device> deviceList = SessionManager.getDeviceList();
        if (deviceList == null) {
            new Exception("No device list on account").printStackTrace();
            return -1;
        }

        for (int i = 0; i < deviceList.size(); i++) {
            Device device = deviceList.get(i);
            // deviceSerial must be non-null; a device with a null deviceId simply does not match.
            if (deviceSerial.equals(device.deviceId)) {
                return i;
            }
        }
        return -1;
    }

    protected Device getDevice(int index) {
        List<Device> deviceList = SessionManager.getDeviceList();
        if (deviceList == null) {
            new Exception("No device list on account").printStackTrace();
            return null;
        } else if (index < 0 || index >= deviceList.size()) {
            new Exception("Device index out of bound").printStackTrace();
            return null;
        }
        return deviceList.get(index);
    }

    protected void setupOptionMenu(ViewGroup rootView) {
        // 보안구역 선택 레이어 초기화
        if (selectAreaLayer == null) {
            selectAreaLayer = (ViewGroup) rootView.findViewById(R.id.select_security_area_layer);
        }

        Context c = getContext();
        if (c == null) {
            return;
        }
        // As with the device list, a new adapter is made per call; it starts empty until the
        // subclass fills it.
        optionAdapter = new OptionMenuAdapter(c);
        optionMenuView = (ListView) rootView.findViewById(R.id.option_menu);
        optionMenuView.setAdapter(optionAdapter);

        optionDimmedLayer = rootView.findViewById(R.id.option_dimmed_layer);
        optionDimmedLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleOptionMenu(false);
            }
        });
    }

    protected void toggleDeviceList(boolean visible) {
        // Hide path: the list slides up by its own height while the backdrop fades to 0, both over
        // 200 ms.
        if (!visible) {
            AccelerateInterpolator interpolator = new AccelerateInterpolator();
            deviceListView.animate()
                    .translationY(-deviceListView.getHeight())
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The list and backdrop become INVISIBLE only when the slide-out
                            // finishes, and onHidden is called then.
                            deviceListView.setVisibility(ListView.INVISIBLE);
                            dimmedLayer.setVisibility(View.INVISIBLE);

                            if (visibilityListener != null) {
                                visibilityListener.onHidden();
                            }

                            // Recomputed here because the call at the end of the method ran while
                            // the list was still VISIBLE.
                            updateMenuVisibility();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .start();
            dimmedLayer.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .start();
        } else {
            DecelerateInterpolator interpolator = new DecelerateInterpolator();
            if (visibilityListener != null) {
                visibilityListener.onShown();
            }

            // The list starts one height above its place and slides down to 0, so it drops in from
            // the top.
            deviceListView.setTranslationY(-deviceListView.getHeight());
            deviceListView.setVisibility(ListView.VISIBLE);
            // setListener(null) replaces the hide listener left on this view's animator, so the
            // end of the show animation does not run the hide callback.
            deviceListView.animate()
                    .translationY(0f)
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .setListener(null)
                    .start();

            // The backdrop is made visible at alpha 0 and then faded to 1, so it does not flash at
            // full opacity.
            dimmedLayer.setVisibility(View.VISIBLE);
            dimmedLayer.setAlpha(0f);
            dimmedLayer.animate()
                    .alpha(1.0f)
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .start();
        }

        // Runs right away: after a show the flag is true at once, after a hide it is only updated
        // again when the animation ends.
        updateMenuVisibility();
    }

    protected void toggleOptionMenu(boolean visible) {
        // Screens that never called setupOptionMenu just log and refresh the flag.
        if (optionMenuView == null) {
            Log.e("3R_Fragment", "Invalid action, no option menu");
            updateMenuVisibility();
            return;
        }
        if (!visible) {
            AccelerateInterpolator interpolator = new AccelerateInterpolator();
            optionMenuView.animate()
                    .translationY(-optionMenuView.getHeight())
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Unlike the device list, hiding the option menu makes no
                            // VisibilityListener call.
                            optionMenuView.setVisibility(ListView.INVISIBLE);
                            optionDimmedLayer.setVisibility(View.INVISIBLE);

                            updateMenuVisibility();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .start();
            optionDimmedLayer.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .start();
        } else {
            DecelerateInterpolator interpolator = new DecelerateInterpolator();

            // Same slide-in as the device list: start one height up, then animate to 0 over 200
            // ms.
            optionMenuView.setTranslationY(-optionMenuView.getHeight());
            optionMenuView.setVisibility(ListView.VISIBLE);
            optionMenuView.animate()
                    .translationY(0f)
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .setListener(null)
                    .start();

            optionDimmedLayer.setVisibility(View.VISIBLE);
            optionDimmedLayer.setAlpha(0f);
            optionDimmedLayer.animate()
                    .alpha(1.0f)
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .start();
        }

        updateMenuVisibility();
    }

    public int getMenuId() {
        return 0;
    }
}
