/*
 * Builds and drives the left side menu as a drawer that slides horizontally over the main screen.
 * setupContent wires a BottomMenuController to the menu body and its handle, looks up the
 * activity's dimmed layer and registers the menu buttons; onViewsReady then sizes the menu from
 * the screen width, gives the controller its drag range and snaps the menu closed. hideMenu and
 * showMenu move the root's translationX between -(menuWidth - handleWidth) and 0 while fading the
 * dimmed layer, so they depend on menuWidth, handleWidth and mainDimmedLayer having been set
 * first. Button clicks check session state and permissions before swapping the main content
 * fragment.
 */
package com.tallazo.security.fragment;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.tallazo.security.session.AppLinks;
import com.tallazo.security.session.SessionManager;
import com.tallazo.security.common.BottomMenuController;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.common.ToastUtil;
import com.tallazo.security.network.HttpClient;
import com.tallazo.security.network.JsonResult;
import com.tallazo.security.network.RequestParams;
import com.tallazo.security.network.ResponseCallback;
import com.tallazo.security.model.Account;
import com.tallazo.security.api.AppConfig;
import com.tallazo.security.utils.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.hcncctv.security.R;

/* 기능:
*   - 좌측 사이드 메뉴
* */
public class SideMenu extends BaseMenuFragment {

    /**
     * Converted from dp to pixels once, when the class is initialised, and reused on every
     * configuration change.
     */
    private static final int topPadding = (int)ToastUtil.dpToPx(60f);
    private static final int sidePadding = (int)ToastUtil.dpToPx(20f);

    /**
     * Receives touch events from both the menu body and the handle strip, so either one can drag
     * the drawer.
     */
    private BottomMenuController drawerHandler = null;
    private View mainDimmedLayer = null;
    private Button[] menuButtons = null;
    /**
     * Stays 0 until onViewsReady runs; hideMenu and the drag range are both computed from it.
     */
    private int menuWidth = 0;
    private int handleWidth = 0;

    /* 서버 연결 확인용 테스트 코드 */
    @SuppressLint("StaticFieldLeak")
    private static class ConnectionCheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... param) {
            String apiURL = AppConfig.baseUrl + "GetValidConnection";

            RequestParams params = new RequestParams();
            params.put("connect_token", "YOUR_CONNECT_TOKEN");

            HttpClient.ApiResponse result = new HttpClient.ApiResponse();
            // The callback parses the JSON reply and copies its result code and message into the
            // response holder passed to its constructor.
            HttpClient.sendRequest(apiURL, params, null, new ResponseCallback<HttpClient.ApiResponse>(result) {
                @Override
                public void onResponse(final Object data) throws JSONException {
                    JsonResult res = new JsonResult((JSONObject)data);

                    if (DebugConfig.debugMode)
                        Log.v("3R_SideMenu", data.toString());

                    response.errorCode = res.getInt("result");
                    response.message = res.getString("result_message");
                }
            });

            return null;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_side_menu;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        View view = getView();
        if (view == null)
            return;

        int padLeft, padTop, padRight, padBottom;
        View layer = view.findViewById(R.id.user_layer);

        // 가로 정렬에서는 상단 패딩을 제거하여 전체화면으로
        padLeft = padRight = padBottom = sidePadding;
        // Landscape is detected when width exceeds height in dp; for example 800x400 dp gives a
        // top padding of 0, while 400x800 dp keeps the 60 dp padding.
        padTop = (config.screenWidthDp > config.screenHeightDp ? 0: topPadding);

        layer.setPadding(padLeft, padTop, padRight, padBottom);
    }

    @Override
    protected void setupContent(final ViewGroup root) {
        // Debug commands entered through the logo: "reboot" restarts the app and "api" runs the
        // connection check; the listener returns false for every command.
        DebugConfig.setCommandTrigger(root.findViewById(R.id.logo_img), new DebugConfig.CommandListener() {
            @Override
            public boolean onCommand(String command) {
                switch (command) {
                    case "reboot":
                        getMainActivity().restartApp();
                        break;
                    case "api":
                        new ConnectionCheckTask().execute();
                        break;
                }
                return false;
            }
        });

        // Without an activity the drawer and buttons are never set up, so menuButtons stays null
        // and mainDimmedLayer is left unset.
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        // 배경 레이어 밝기조절 레이어 활성화
        mainDimmedLayer = getMainActivity().findViewById(R.id.main_dimmed_layer);

        drawerHandler = new BottomMenuController(activity);
        // Starts closed to agree with the hideMenu(false) call made later in onViewsReady.
        drawerHandler.setOpened(false);
        drawerHandler.setSlideTarget(getView());
        drawerHandler.setDimmedView(mainDimmedLayer);

        // 드로어 동작 리스너
        drawerHandler.addDrawerListener(new BottomMenuController.DrawerListener() {
            @Override
            public void onDragStarted() {

            }

            @Override
            public void onDragging(boolean opened) {
                getMainActivity().setSideMenuOpened(opened);
            }

            @Override
            public void onDragFinished(boolean opened) {
                // A NullPointerException thrown while reporting the final drawer state is printed
                // and swallowed so that the end of a drag cannot crash the app.
                try {
                    if (opened)
                        getMainActivity().openSideMenu(false);
                    else
                        getMainActivity().setSideMenuOpened(false);
                } catch(NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // 사이드 메뉴 영역: 터치 잠금
        View layer = root.findViewById(R.id.side_menu_layer);
        layer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // This replaces the listener set just above, so drags that start on the menu body are
        // handed to the drawer controller.
        layer.setOnTouchListener(drawerHandler);

        // 드로어 손잡이 영역
        layer = root.findViewById(R.id.side_menu_handler);
        layer.setOnTouchListener(drawerHandler);

        // 현재 계정 아이디 표시
        Account account = SessionManager.getAccount();
        // The account from the session is dereferenced directly, so it must be non-null when this
        // fragment builds its views.
        String accountText = getString(R.string.id_hint) + "  " + account.userId;
        ((TextView)root.findViewById(R.id.account_text)).setText(accountText);

        setupMenuButtons(root);
    }

    @Override
    protected void onViewsReady(ViewGroup root) {
        Activity activity = getActivity();
        if (activity == null)
            return;

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The menu fills the screen width but is capped at the side_menu_max_width dimension; for
        // example a 1080 px screen with an 840 px limit gives 840 px.
        int menuWidth = metrics.widthPixels;
        float limitWidth = getResources().getDimension(R.dimen.side_menu_max_width);
        if (menuWidth > limitWidth)
            menuWidth = (int)limitWidth;

        ViewGroup.LayoutParams params = root.getLayoutParams();
        params.width = menuWidth;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        root.setLayoutParams(params);
        root.requestLayout();

        this.menuWidth = menuWidth;

        int handleWidth = (int)getResources().getDimension(R.dimen.side_menu_handle_size);
        this.handleWidth = handleWidth;
        // The closed position leaves the handle visible; with menuWidth 840 and handleWidth 60 the
        // drawer can move between -780 and 0 px.
        if (drawerHandler != null)
            drawerHandler.setRange(-menuWidth + handleWidth, 0);

        // 메뉴 닫기 (초기에 닫혀 있는 상태)
        hideMenu(false);

        // 상단 메뉴 설정
        getMainActivity().applyFragmentStyle();
    }

    /**
     * 사이드 메뉴를 접습니다
     * @param animate : true 면 닫힐 때 애니메이션 효과
     */
    public void hideMenu(boolean animate) {
        ViewGroup root = (ViewGroup)getView();
        if (root == null)
            return;

        float currentX = root.getTranslationX();
        // Duration is 0.8 ms per dp still to travel to the closed position. For example, fully
        // open (currentX 0) with menuWidth 840, handleWidth 60 and density 3 gives 780 px, 260 dp,
        // 208 ms; already closed (currentX -780) gives 0.
        long duration = (long)(0.8f * (Math.abs((menuWidth - handleWidth) + currentX) / ToastUtil.getDensity()));

        if (animate) {
            AccelerateInterpolator interpolater = new AccelerateInterpolator();
            root.animate().translationX(-menuWidth + handleWidth).setInterpolator(interpolater).setDuration(duration).start();
            // The end listener hides the dimmed layer once it is fully transparent; because a
            // ViewPropertyAnimator keeps its listener, showMenu clears it again.
            mainDimmedLayer.animate().alpha(0f).setInterpolator(interpolater).setDuration(duration).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) { }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mainDimmedLayer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) { }

                @Override
                public void onAnimationRepeat(Animator animator) { }
            }).start();
        } else {
            // Without animation the closed state is applied at once, including hiding the dimmed
            // layer.
            root.setTranslationX(-menuWidth + handleWidth);
            mainDimmedLayer.setAlpha(0f);
            mainDimmedLayer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 사이드 메뉴를 펼칩니다
     * @param animate : true 면 열릴 때 애니메이션 효과
     */
    public void showMenu(boolean animate) {
        ViewGroup root = (ViewGroup)getView();
        if (root == null)
            return;

        float currentX = root.getTranslationX();
        // Duration scales with the distance left to x = 0; from the closed -780 px at density 3
        // this is 260 dp, so 208 ms.
        long duration = (long)(0.8f * (Math.abs(currentX) / ToastUtil.getDensity()));

        // 밝기 조절 레이어 활성화
        if (animate) {
            DecelerateInterpolator interpolator = new DecelerateInterpolator();

            root.animate().translationX(0f).setInterpolator(interpolator).setDuration(duration).start();
            // The layer is made visible before the fade-in starts so the alpha animation can be
            // seen.
            mainDimmedLayer.setVisibility(View.VISIBLE);
            // Clearing the listener stops the hideMenu end callback from making the layer
            // invisible when this opening animation finishes.
            mainDimmedLayer.animate().alpha(1f).setInterpolator(interpolator).setDuration(duration).setListener(null).start();
        } else {
            root.setTranslationX(0f);
            mainDimmedLayer.setAlpha(1f);
            mainDimmedLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 현재 열린 컨텐츠를 가리키도록 메뉴 업데이트
     * @param id : 자원 ID
     */
    public void setActiveMenu(int id) {
        if (menuButtons == null)
            return;

        // Only the button whose id matches is disabled, marking the current screen; an id that
        // matches no button leaves them all enabled.
        for (Button menu: menuButtons)
            menu.setEnabled(menu.getId() != id);
    }

    /**
     * 컨텐츠 공용 상단 메뉴로 선택 여부 명시
     * @param active : true 면 선택된 상태
     */
    public void setHighlighted(boolean active) {
        ViewGroup root = (ViewGroup)getView();
        if (root == null)
            return;

        View sideLayer = root.findViewById(R.id.side_menu_layer);
        View userLayer = root.findViewById(R.id.user_layer);

        // 선택된 상태가 아니면 원래대로 지정
        if (active) {
            // Darker grays mark the highlighted state; inactive restores the light background and
            // the theme color.
            sideLayer.setBackgroundResource(R.color.gray_59);
            userLayer.setBackgroundResource(R.color.gray_3b);
        } else {
            sideLayer.setBackgroundResource(R.color.gray_f2);
            userLayer.setBackgroundResource(R.color.theme_color);
        }

        // The selected state of every menu button follows the highlight flag.
        for (Button menu: menuButtons)
            menu.setSelected(active);
    }

    public int getMenuWidth() {
        return menuWidth;
    }

    private void setupMenuButtons(ViewGroup root) {
        // 메뉴 버튼 위치 등록
        menuButtons = new Button[] {
            (Button)root.findViewById(R.id.security_menu),
            (Button)root.findViewById(R.id.live_stream_menu),
            (Button)root.findViewById(R.id.log_menu),
            (Button)root.findViewById(R.id.gallery_menu),
            (Button)root.findViewById(R.id.manual_menu),
            (Button)root.findViewById(R.id.env_setting_menu),
            (Button)root.findViewById(R.id.manual_link),// 메뉴얼 링크 버튼
            (Button)root.findViewById(R.id.sign_up_call_menu)// 회원가입 확인용 전화 버튼
        };

        MenuClickListener listener = new MenuClickListener();
        for (Button menu: menuButtons)
            menu.setOnClickListener(listener);

        // Indexes 6 and 7 are the manual link and sign-up call buttons, so reordering the array
        // above changes which buttons are hidden here.
        if(AppLinks.manualUrl == null)
            menuButtons[6].setVisibility(View.GONE);

        if(AppLinks.signUpCallNumber == null)
            menuButtons[7].setVisibility(View.GONE);
    }

    private class MenuClickListener implements Button.OnClickListener {
        @Override
        public void onClick(View view) {
            Context context = getContext();
            if (context == null)
                return;

            FragmentActivity activity = getActivity();
            if (activity == null)
                return;

            // Only the fragment branches set targetContent; the manual link and call branches act
            // directly and replace no fragment.
            int contentId = view.getId();
            Class targetContent = null;

            switch (contentId) {
                case R.id.manual_link:
                    DialogUtils.openUrl(activity,AppLinks.manualUrl);
                    break;
                case R.id.sign_up_call_menu:
                    DialogUtils.callPhone(activity,AppLinks.signUpCallNumber);
                    break;
                case R.id.security_menu:
                    // 등록된 디바이스라면 보안설정 접근 차단
                    if (SessionManager.isRegisteredDevice()) {
                        ToastUtil.showToast(context, R.string.menu_registered_device, Toast.LENGTH_SHORT);
                        return;
                    }
                    // 권한이 있는 사용자면, 보안설정 화면 전환
                    if (VigilanceFragment.hasVigilancePermission())
                        targetContent = VigilanceFragment.class;
                    else
                        ToastUtil.showToast(context, R.string.menu_permission_vigilance, Toast.LENGTH_SHORT);
                    break;
                case R.id.live_stream_menu:
                    // 등록된 디바이스라면 보안설정 접근 차단
                    if (SessionManager.isRegisteredDevice()) {
                        ToastUtil.showToast(context, R.string.menu_registered_device, Toast.LENGTH_SHORT);
                        return;
                    }
                    // 권한이 있는 사용자면, 라이브 스트리밍 화면 전환
                    else if (LiveStreamFragment.isAccessControlAllowed() || SessionManager.getCurrentDevice() != null)
                        targetContent = LiveStreamFragment.class;
                    else
                        ToastUtil.showToast(context, R.string.menu_permission_security, Toast.LENGTH_SHORT);
                    break;
                case R.id.log_menu:
                    // 권한이 있는 사용자이면, 이벤트 로그 화면 전환
                    if (LogFragment.hasEventLogPermission())
                        targetContent = LogFragment.class;
                    else
                        ToastUtil.showToast(context, R.string.menu_permission_event_log, Toast.LENGTH_SHORT);
                    break;
                case R.id.gallery_menu:
                    targetContent = GalleryFragment.class;
                    break;
                case R.id.manual_menu:
                    targetContent = ManualFragment.class;
                    break;
                case R.id.env_setting_menu:
                    targetContent = SettingFragment.class;
                    break;
            }

            // When a permission check fails only a toast is shown, because targetContent is still
            // null.
            if (targetContent != null)
                replaceFragment(targetContent);
        }
    }
}
