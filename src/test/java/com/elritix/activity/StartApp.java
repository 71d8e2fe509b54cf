/*
 * Runs the app from its launcher screen against BackendServer without assertions and prints each
 * screen as it is reached. It follows every started intent, opening the target with that same
 * intent, until MainActivity appears; a screen that starts nothing ends the run when waitFor times
 * out after 10 s. Each screen's text is read from its view tree, list rows included.
 */
package com.elritix.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import backend.BackendServer;

import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not one of the tests: runs the launcher as a phone would against the backend stand-in,
 * follows each screen it opens to MainActivity and prints what each shows. README runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		try {
			BackendServer.start();
		} catch (BindException e) {
			System.out.println("(using the backend already listening on 127.0.0.1:80)");
		}
		Activity screen = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		print(screen);
		while (!(screen instanceof MainActivity)) {
			Activity from = screen;
			JobBase.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
			Intent intent = shadowOf(from).getNextStartedActivity();
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			// One idle runs what the new screen posted, the pause lets background replies come in,
			// and the second idle delivers them before printing.
			JobBase.waitFor(() -> Boolean.TRUE);
			Thread.sleep(1000);
			JobBase.waitFor(() -> Boolean.TRUE);
			print(screen);
		}
	}

	private static void print(Activity screen) {
		StringBuilder shown = new StringBuilder();
		texts(screen.getWindow().getDecorView(), shown);
		System.out.println(screen.getClass().getSimpleName() + ":" + shown);
	}

	/** The words of each shown view, with each list's rows. */
	private static void texts(View view, StringBuilder shown) {
		// A hidden view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			shown.append(" [").append(((TextView) view).getText()).append(']');
		} else if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				texts(list.getAdapter().getView(i, null, list), shown);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), shown);
			}
		}
	}
}
