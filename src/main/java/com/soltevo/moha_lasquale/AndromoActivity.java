package com.soltevo.moha_lasquale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, the toolbar with its title and the Up
 * button to the parent screen, and tells the screen its toolbar colours and when to load ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Answers whether a screen's parent can be reached with Up.
	 */
	public static class ActivityHelper {
		public ActivityHelper() {
		}

		/**
		 * True when the screen names a parent screen; the style names the look of the Up button.
		 */
		public boolean canReachParent(Activity activity, String style) {
			return activity instanceof AndromoActivity
					&& ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Class names of the screens above this one, the nearest last.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * The toolbar's background and accent colours; Color.WHITE for an accent means none was
	 * chosen and the toolbar theme's text colour applies.
	 */
	protected abstract void onToolbarSwatchReady(int bgColor, int accentColor);

	/**
	 * Sets the screen's layout; called from onCreate before the screen looks up its views.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), android.graphics.Color.WHITE);
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/**
	 * Called once the screen's content shows, for ads that load after it.
	 */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/**
	 * The menu the screen inflated is shown; a detail screen's menu is the same.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String[] parents = getParentClassNamesArray();
		if (item.getItemId() == android.R.id.home && parents.length > 0) {
			startActivity(new Intent().setClassName(this, parents[parents.length - 1])
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
