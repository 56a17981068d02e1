package com.meltetec.stubs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Window;
import android.widget.RemoteViews;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Adapts the host, Robolectric, where its fakes fall short of what the app uses; named in
 * robolectric.properties, so the tests and the start command both get them.
 */
public class RobolectricHost {
	/** The real tab host for MainActivity (Robolectric's fake makes no tab views); each tab's screen is built as an activity of its own. */
	@Implements(TabHost.class) public static class Tabs extends ShadowViewGroup {}
	@Implements(TabHost.TabSpec.class) public static class Spec {}
	@Implements(TabActivity.class) public static class TabAct extends ShadowActivity {}
	@Implements(ActivityGroup.class) public static class Group extends ShadowActivity {}
	@Implements(LocalActivityManager.class) public static class Local {
		Activity current;
		/**
		 * The id is ignored, unlike Android's LocalActivityManager, which keeps one activity per
		 * id and returns to it; each call here builds, creates and resumes a new activity of the
		 * intent's component class.
		 */
		@Implementation protected Window startActivity(String id, Intent intent) throws Exception {
			return (current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get()).getWindow();
		}
		@Implementation protected Activity getCurrentActivity() { return current; }
	}

	/** Robolectric's widget manager drops updates addressed by provider: hand them to that provider's widgets. */
	@Implements(AppWidgetManager.class) public static class Widgets extends ShadowAppWidgetManager {
		@Implementation protected void updateAppWidget(ComponentName provider, RemoteViews views) { updateAppWidget(getAppWidgetIds(provider), views); }
	}
}
