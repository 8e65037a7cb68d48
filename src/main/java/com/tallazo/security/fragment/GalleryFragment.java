/*
 * Shows the app's saved photos and videos as a grid grouped by date, and lets the user open,
 * multi-select and delete them. setupContent builds the views, then gates scanning on storage
 * access: WRITE_EXTERNAL_STORAGE below Android Q, a Storage Access Framework grant from Q on. Once
 * access exists, startScan runs ScanTask, which lists the folder through MediaFileManager, sorts
 * newest first, and fills GalleryTableView with sections and items before refreshing it on the UI
 * thread. Permission prompts and the settings screen are reached through handler messages, and
 * permission, SAF and detail-screen results all end in a fresh scan.
 */
package com.tallazo.security.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import com.tallazo.security.activity.gallery.GalleryDetail;
import com.tallazo.security.common.AppPermissions;
import com.tallazo.security.common.FileUtil;
import com.tallazo.security.common.FormatUtil;
import com.tallazo.security.common.MediaUtil;
import com.tallazo.security.common.ToastUtil;
import com.tallazo.security.model.PrefsHelper;
import com.tallazo.security.utils.MediaFileManager;
import com.tallazo.security.view.GalleryTableView;
import com.tallazo.security.view.gallery.GalleryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.hcncctv.security.R;

public class GalleryFragment extends BaseMenuFragment
{
	private static final int ACTIVITY_REQUEST_CODE = 0xc800;
	private static final int SAF_REQUEST_CODE = MediaFileManager.REQUEST_CODE_SAF;
	private static final int PERMISSION_REQUEST_CODE = AppPermissions.REQUEST_CODE_PERMISSIONS;
	private static final int HANDLER_PERMISSION_STORAGE = 0x7602;
	private static final int HANDLER_OPEN_SETTINGS = 0x7604;
	private static final int TIME_FORMAT_SECTION = FormatUtil.FORMAT_DATE;
	private static final int TIME_FORMAT_DURATION = FormatUtil.FORMAT_DURATION;

	private MediaFileManager fileStore;
	private GalleryTableView galleryView;
	private ImageButton editButton, deleteButton, cancelButton;
	private TextView emptyText;
	/**
	 * Set only by the settings dialog's positive button and read by its dismiss listener, so the
	 * settings screen opens only for that choice, not for Cancel or a back-press.
	 */
	private boolean openSettingsChosen = false;

	/**
	 * Loads file metadata off the UI thread and fills galleryView; onPostExecute shows the empty
	 * text when nothing was added and asks the grid to redraw.
	 */
	@SuppressLint("StaticFieldLeak")
	private class ScanTask extends AsyncTask<Void, Void, Boolean>
	{
		private class MediaItem implements Comparable<MediaItem>
		{
			long modified;
			long duration;
			String path;

			MediaItem()
			{
				modified = duration = 0;
			}

			/**
			 * Orders newest first. If this item's modified is 200 and the other's is 100, diff is
			 * -100, so this sorts earlier. The sign of the long difference is used instead of
			 * casting it to int, which could truncate large gaps.
			 */
			@Override
			public int compareTo(MediaItem item)
			{
				long diff = item.modified - modified;

				return (diff < 0) ? -1 :
					   (diff > 0) ? 1 : 0;
			}
		}

		/**
		 * Returns 0 when there is no context or the file's metadata can't be read; doInBackground
		 * only labels items whose duration is above 0, so such videos get no time label.
		 */
		private long getDuration(DocumentFile media)
		{
			Context context = getContext();

			if (context == null)
				return 0;

			/*
			 * 영상파일은 해당 영상 길이(시간) 구하기
			 * 길이를 2000-01-01 00:00(KST) 기준 시각에 더해 시각 형식으로 표시할 수 있게 함
			 */
			try {
				MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
				try {
					metaRetriever.setDataSource(context, media.getUri());

					return FormatUtil.parseDuration(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) + 946652400000L;
				} finally {
					// The retriever is released in finally, so it is freed whether parsing
					// succeeds or throws.
					metaRetriever.release();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return 0;
		}

		/**
		 * Returns null only when the store gives no listing, and an empty list when the folder has
		 * no png, jpg, mp4 or avi files; doInBackground treats both as "nothing to show".
		 */
		private List<MediaItem> loadMediaItems()
		{
			List<MediaItem> items = new ArrayList<>();

			/*
			 * 저장 폴더 내의 파일들을 구하기
			 */
			DocumentFile files[] = fileStore.listMedia();
			MediaItem item;
			String path;
			String ext;

			if (files == null) {
				return null;
			}

			for (DocumentFile file : files) {
				/*
				 * 폴더가 아닌 파일만 처리
				 */
				if (!file.isDirectory()) {
					path = file.getName();
					if (path != null && !path.isEmpty()) {
						ext = MediaUtil.getExtension(path);
						{
							// Extensions are compared exactly, so case must match what
							// MediaUtil.getExtension returns; other types are skipped.
							if (ext.equals("png") || ext.equals("jpg")) {
								item = new MediaItem();
								item.modified = file.lastModified();
								item.path = path;
							} else if (ext.equals("mp4") || ext.equals("avi")) {
								item = new MediaItem();
								item.modified = file.lastModified();
								item.duration = getDuration(file);
								item.path = path;
							} else {
								item = null;
							}

							if (item != null)
								items.add(item);
						}
					}
				}
			}

			return items;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			List<MediaItem> items = loadMediaItems();
			String prevSection, sectionName;
			GalleryItem item;
			int thumbCount;

			if (items == null || items.isEmpty())
				return false;

			// Sorting first makes items of the same day adjacent, so a section header is added
			// only when the formatted date changes: dates A, A, B give sections A and B with two
			// and one items.
			Collections.sort(items);
			prevSection = null;
			thumbCount = 0;

			for (MediaItem mediaItem : items) {
				sectionName = FormatUtil.formatTime(mediaItem.modified, TIME_FORMAT_SECTION);

				if (!sectionName.equals(prevSection)) {
					galleryView.addSection(sectionName);

					prevSection = sectionName;
				}

				/*
				 * List로 표시되는 갤러리에 섬네일 이미지 추가
				 */
				item = galleryView.addItem();
				// An item can come back null from the grid; it is skipped and not counted, so the
				// result is true only if at least one thumbnail was really added.
				if (item == null)
					continue;

				if (mediaItem.duration > 0)
					item.label = FormatUtil.formatTime(mediaItem.duration, TIME_FORMAT_DURATION);
				item.path = mediaItem.path;

				thumbCount++;
			}

			return (thumbCount > 0);
		}

		@Override
		protected void onPostExecute(Boolean thumbnailExists)
		{
			// The view may be gone by the time the scan ends; touching emptyText or galleryView
			// then is skipped.
			if (viewDestroyed)
				return;

			emptyText.setVisibility(thumbnailExists ? View.GONE : View.VISIBLE);
			galleryView.refresh();
		}
	}

	/**
	 * Returns true only when the permission is already granted; otherwise it starts one of three
	 * prompts and returns false so the caller stops before scanning. Never prompted before
	 * (prefName false) sends requestMessage to ask the system; ASK_AGAIN shows an explanation
	 * whose dismissal re-requests; any other result shows a dialog that can open app settings. The
	 * scan then starts from onRequestPermissionsResult once access is granted.
	 */
	private boolean ensureStoragePermission(
			String permission,
			String prefName,
			int requestMessage,
			int reasonResId)
	{
		FragmentActivity activity = getActivity();

		if (activity == null)
			return false;

		Context context = getContext();

		if (context == null)
			return false;

		SharedPreferences prefs = PrefsHelper.getPreferences(context);
		boolean permissionPrompted = prefs.getBoolean(prefName, false);
		int result = AppPermissions.checkPermission(activity, permission);

		if (result == AppPermissions.PERMISSION_GRANTED)
			return true;

		if (!permissionPrompted) {
			handler.sendEmptyMessage(requestMessage);
		} else if (result == AppPermissions.PERMISSION_ASK_AGAIN) {
			showPermissionDialog(false, requestMessage, reasonResId);
		} else {
			showPermissionDialog(true, requestMessage, reasonResId);
		}

		return false;
	}

	private void deleteSelectedFiles()
	{
		Context context = getContext();
		if (context == null)
			return;

		DocumentFile file;

		for (String uriOrPath : galleryView.getSelectedList()) {
			/*
			 * file:// 경로는 직접 삭제, 그 외는 저장소를 통해 삭제
			 */
			if (uriOrPath.startsWith("file://")) {
				FileUtil.deleteFile(uriOrPath.substring(7));
				continue;
			}

			fileStore.forget(uriOrPath);
			file = fileStore.findMedia(uriOrPath);
			if (file != null) {
				AppPermissions.deleteMedia(context, file);
			}
		}

		startScan();
	}

	/**
	 * Opens this app's system details page; the flags keep that screen out of history and the
	 * recent-apps list.
	 */
	private void openAppSettings()
	{
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + getMainActivity().getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		launchIntent(intent);
	}

	private void initViews()
	{
		final View view = getView();

		if (view == null)
			return;

		Context context = getContext();
		if (context == null)
			return;

		SharedPreferences prefs = PrefsHelper.getPreferences(context);

		// The column count persists under "galleryColumnCount", defaults to 3, and is written back
		// by onColumnCountChanged below whenever the grid changes it.
		int columnCount = prefs.getInt("galleryColumnCount", 3);

		galleryView = view.findViewById(R.id.gallery_view);
		galleryView.setColumnCount(columnCount);
		galleryView.setOnGalleryListener(new GalleryTableView.OnGalleryListener()
		{
			@Override
			public void onItemClick(GalleryItem item, int index)
			{
				Context context = getContext();

				if (context == null)
					return;

				// Only the index is passed to the detail screen; a RESULT_OK reply is taken in
				// onActivityResult as a sign that the gallery must be rescanned.
				Intent intent = new Intent(context, GalleryDetail.class);
				intent.putExtra("selectedIndex", index);
				startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
			}

			@Override
			public void onItemLongClick(GalleryItem item)
			{
				// A long press enters edit mode first and then marks the pressed item as the first
				// selection.
				setEditMode(true);
				if (item != null)
					item.selected = true;
			}

			@Override
			public void onColumnCountChanged(int newColumnCount)
			{
				Context context = getContext();
				if (context == null)
					return;

				PrefsHelper.getPreferences(context).edit().putInt("galleryColumnCount", newColumnCount).apply();
			}
		});

		emptyText = view.findViewById(R.id.empty_text);

		editButton = view.findViewById(R.id.edit_btn);
		editButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Edit mode is not entered when the grid is empty, so the delete and cancel
				// buttons never appear with nothing to select.
				if (galleryView.getThumbnailCount() > 0)
					setEditMode(true);
			}
		});

		deleteButton = view.findViewById(R.id.delete_btn);
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Context context = getContext();
				if (context == null)
					return;

				if (galleryView.getSelectedList().isEmpty()) {
					ToastUtil.showToast(context, R.string.delete_no_selection, Toast.LENGTH_SHORT);
				} else {
					confirmDelete();
				}
			}
		});

		cancelButton = view.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setEditMode(false);
			}
		});
	}

	private void startScan()
	{
		// Cleared before the new task starts so a rescan replaces the grid rather than appending
		// duplicates.
		galleryView.clearItems();

		currentTask = new ScanTask().execute();
	}

	/**
	 * Edit mode swaps the menu and edit buttons for delete and cancel; INVISIBLE rather than GONE
	 * keeps each button's space in the layout.
	 */
	private void setEditMode(boolean enabled)
	{
		View view = getView();

		if (view != null) {
			ImageButton menuButton = view.findViewById(R.id.menu_btn);
			menuButton.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
		}
        editButton.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        deleteButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        cancelButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);

		galleryView.setEditMode(enabled);
	}

	private void confirmDelete()
	{
		FragmentActivity activity = getActivity();

		if (activity == null)
			return;

		new AlertDialog.Builder(activity).setTitle(R.string.info).setMessage(R.string.delete_delete_selection).
				setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Deletion runs first, then edit mode is left, so the selection is read
						// before it is cleared.
						deleteSelectedFiles();
						setEditMode(false);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).setCancelable(true).show();
	}

	@SuppressLint("NewApi")
	private void showPermissionDialog(boolean canNavigateToAppsSettings, final int requestMessage, int reasonResId)
	{
		AlertDialog.Builder dialog;

		// Reset on every call so a settings choice from an earlier dialog can't trigger the
		// settings screen from this one.
		openSettingsChosen = false;

		FragmentActivity activity = getActivity();

		if (activity == null)
			return;

		// The settings variant reaches openAppSettings through the handler only after the dialog
		// is gone; the other variant re-sends requestMessage on any dismissal, so the system
		// prompt appears again.
		if (canNavigateToAppsSettings) {
			/*
			 * 사용자가 직접 설정을 변경해야 되는 상황
			 */
			dialog = new AlertDialog.Builder(activity).setTitle(R.string.permission_title).
					setMessage(reasonResId)
					.setPositiveButton(R.string.to_setting, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							openSettingsChosen = true;
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}).setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							if (openSettingsChosen)
								handler.sendEmptyMessage(HANDLER_OPEN_SETTINGS);
						}
					});
		} else {
			/*
			 * 사용자가 직접 설정을 변경하지 않아도 처리되는 상황
			 */
			dialog = new AlertDialog.Builder(activity).setTitle(R.string.permission_title).setMessage(reasonResId)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}).setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							handler.sendEmptyMessage(requestMessage);
						}
					});
		}

		dialog.show();
	}

	private void requestSafAccess()
	{
		FragmentActivity activity = getActivity();

		if (activity == null)
			return;

		// Not cancelable, so the only way out is OK, which starts the SAF picker; its reply
		// arrives in onActivityResult under SAF_REQUEST_CODE.
		new AlertDialog.Builder(activity).setTitle(R.string.permission_title).
				setMessage(R.string.permission_saf).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						fileStore.requestSafAccess(GalleryFragment.this);
						dialog.dismiss();
					}
				}).setCancelable(false).show();
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.fragment_gallery;
	}

	@Override
	protected void setupContent(ViewGroup container)
	{
		Context context = getContext();
		if (context == null)
			return;

		// fileStore must exist before initViews and the access checks below, since the delete
		// path, the SAF check and the scan all use it.
		fileStore = new MediaFileManager(context);

		initViews();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			// The preference key spelling must stay identical to the one in
			// onRequestPermissionsResult, or the "already prompted" state is lost.
			if (!ensureStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "storagePremissionRequested", HANDLER_PERMISSION_STORAGE, R.string.permission_desc_gallery))
				return;
		} else {
			if (fileStore.needsSafAccess()) {
				requestSafAccess();
				return;
			}
		}

		startScan();
	}

	@Override
	protected void createHandler()
	{
		handler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				switch (msg.what) {
				case HANDLER_PERMISSION_STORAGE:
					AppPermissions.requestPermission(getMainActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
					break;

				case HANDLER_OPEN_SETTINGS:
					openAppSettings();
					break;
				}

				// Returning false also lets the Handler's own handleMessage run after this
				// callback.
				return false;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		super.onActivityResult(requestCode, resultCode, resultData);

		Context context = getContext();
		if (context == null)
			return;

		boolean refreshGallery = false;

		switch (requestCode) {
		case ACTIVITY_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK)
				refreshGallery = true;
			break;

		case SAF_REQUEST_CODE:
			// A failed or refused SAF grant shows a toast and skips the rescan, leaving the grid
			// as it was.
			if (!fileStore.handleSafResult(context, requestCode, resultCode, resultData)) {
				ToastUtil.showToast(context, R.string.permission_denied, Toast.LENGTH_SHORT);
				break;
			}

			refreshGallery = true;
			break;
		}

		if (refreshGallery) {
			startScan();
		}
	}

	@Override
	public boolean allowsRotation()
	{
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		Context context = getContext();

		if (context == null)
			return;

		switch (requestCode) {
		case PERMISSION_REQUEST_CODE:
			// Looping to the shorter array length keeps a mismatched permissions/results pair from
			// indexing out of range.
			for (int i = 0, n = Math.min(permissions.length, grantResults.length); i < n; i++) {
				SharedPreferences prefs = PrefsHelper.getPreferences(context);
				String permission = permissions[i];
				int result = grantResults[i];

				Log.i("3R_Gallery", permission + " permission " + ((result == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied"));

				if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// The earlier flag is read before it is set to true, so the settings dialog
					// follows only the first denial; later denials are handled by
					// ensureStoragePermission on the next setup.
					boolean permissionPrompted = prefs.getBoolean("storagePremissionRequested", false);

					prefs.edit().putBoolean("storagePremissionRequested", true).apply();

					if (result == PackageManager.PERMISSION_GRANTED) {
						startScan();
					} else {
						if (!permissionPrompted) {
							Log.w("3R_Gallery", "Write external storage permission denied");
							showPermissionDialog(true, HANDLER_PERMISSION_STORAGE, R.string.permission_desc_storage);
						}

						// On denial the empty text is shown and editing is disabled, since no
						// files can be listed.
						emptyText.setVisibility(View.VISIBLE);
						editButton.setEnabled(false);
					}
				}
			}
			break;
		}
	}

	@Override
	public int getMenuId()
	{
		return R.id.gallery_menu;
	}
}
