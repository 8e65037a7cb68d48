/*
 * Shows one of two fixed sets of four manual images in a list, with one button per set.
 * selectManualType cancels any running load, empties the adapter and starts ImageLoadTask, which
 * decodes each image in the background and hands it to the adapter one at a time through
 * publishProgress.
 */
package com.tallazo.security.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.tallazo.security.adapter.ManualImageAdapter;
import com.tallazo.security.common.MediaUtil;

import kr.co.hcncctv.security.R;

public class ManualFragment extends BaseMenuFragment
{
	private static final int manualType1Images[] = {
			R.drawable.manual_1_01,
			R.drawable.manual_1_02,
			R.drawable.manual_1_03,
			R.drawable.manual_1_04
	};
	private static final int manualType2Images[] = {
			R.drawable.manual_2_01,
			R.drawable.manual_2_02,
			R.drawable.manual_2_03,
			R.drawable.manual_2_04
	};

	private Button type1Button, type2Button;
	private ManualImageAdapter adapter;

	@SuppressLint("StaticFieldLeak")
	private class ImageLoadTask extends AsyncTask<Integer, Bitmap, Void>
	{
		@Override
		protected void onProgressUpdate(Bitmap... values)
		{
			// Bitmaps that arrive after the view is torn down, or from a set no longer shown, are
			// dropped.
			if (viewDestroyed || isCancelled())
                return;

			// Only the first bitmap is used because doInBackground publishes one per call.
			adapter.addImage(values[0]);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(Integer... args)
		{
			// 1 selects the first set; any other value selects the second.
			boolean type1 = (args[0] == 1);

			for (int resId : type1 ? manualType1Images : manualType2Images)
				publishProgress(MediaUtil.loadBitmap(resId));
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (viewDestroyed)
				return;

			adapter.notifyDataSetChanged();
		}
	}

	private void selectManualType(int type)
	{
		// The button of the set now shown is disabled, so pressing it again can't restart the same
		// load.
		type1Button.setEnabled(type != 1);
		type2Button.setEnabled(type != 2);
		// The old task is cancelled before the adapter is cleared so its late bitmaps are rejected
		// by the isCancelled check and don't mix into the new set.
		cancelTask();
		adapter.clear();

		currentTask = new ImageLoadTask().execute(type);
	}

	@Override
	protected int getLayoutResId()
	{ return R.layout.fragment_manual; }

	@Override
	protected void setupContent(ViewGroup container)
	{
		Context context = getContext();

		if (context == null)
			return;

		type1Button = container.findViewById(R.id.manual_type_1_btn);
		type1Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectManualType(1);
			}
		});
		type2Button = container.findViewById(R.id.manual_type_2_btn);
		type2Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectManualType(2);
			}
		});

		adapter = new ManualImageAdapter(context);
		((ListView) container.findViewById(R.id.listview)).setAdapter(adapter);

		selectManualType(1);
	}

	@Override
	public boolean canReplaceWith(BaseMenuFragment fragment)
	{
		// Marks the view destroyed so a load still running drops its remaining bitmaps, frees the
		// shown images, and always allows the replacement.
		viewDestroyed = true;
		adapter.clear();
		return true;
	}

	@Override
	public int getMenuId() { return R.id.manual_menu; }
}
