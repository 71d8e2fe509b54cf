/*
 * Tests the project screens against BackendServer: the paged list on MainActivity, adding and
 * editing through UserActivity, deleting from the long-press popup, the details panel and watering
 * dialog, and the project photo menu with its viewer, camera and gallery paths. Rows are reached
 * through row, which waits until the list holds the expected count and the position is laid out,
 * because the list fills asynchronously. Projects with photos are seeded through the app's own
 * upload call, so the backend serves the same bytes the app later downloads.
 */
package com.elritix.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elritix.R;
import com.elritix.adapter.domain.PlantInfo;
import com.elritix.widget.XListView;
import com.util.MyUoloadFile;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Project list, add, edit, delete, details and watering, project photo. */
public class ProjectJobsTest extends JobBase {
	private final String user = "13800000000";

	/** The laid-out row at the list's position (the header is 0) once the list holds n projects. */
	private static View row(MainActivity m, int n, int pos) throws Exception {
		XListView l = list(m);
		// Both the count and the visible range are awaited, because a row that is not laid out has
		// no child view to return.
		waitFor(() -> rows(m) == n && l.getFirstVisiblePosition() <= pos && pos <= l.getLastVisiblePosition());
		// Children are indexed from the first visible position: with first visible 0, position 1
		// is child 1.
		return l.getChildAt(pos - l.getFirstVisiblePosition());
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** A long press on the row, then the popup's item. */
	private static void longPress(MainActivity m, int n, int pos, int item) throws Exception {
		// The listener is called directly with the laid-out row, passing the position as the id
		// too, and then the popup's item is clicked.
		list(m).getOnItemLongClickListener().onItemLongClick(list(m), row(m, n, pos), pos, pos);
		popup().getContentView().findViewById(item).performClick();
	}

	private static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
	}

	/** Puts a photo on the backend through the app's upload and gives the user a project with it. */
	private String projectWithPhoto(String name, String photo) throws Exception {
		jpeg(file(photo), 40, 30);
		// "1" is the upload's success answer.
		assertEquals("1", MyUoloadFile.uploadFile(file(photo)));
		return backend.addProject(user, name, photo);
	}

	@Test
	public void listPagesRefreshesAndShowsNamesAndImages() throws Exception {
		logIn(user, "pw");
		projectWithPhoto("P1", "j9.jpg");
		// Twelve projects make more than one page; the first load shows 10.
		for (int i = 2; i <= 12; i++) {
			backend.addProject(user, "P" + i, "");
		}
		MainActivity m = open(MainActivity.class);
		XListView l = list(m);
		waitFor(() -> rows(m) == 10);
		View footer = l.findViewById(R.id.xlistview_footer_content);
		// Clicking the footer loads the rest; once all 12 are in, the toast follows and the footer
		// is hidden.
		footer.performClick();
		waitForToast("已加载全部");
		assertEquals(12, rows(m));
		assertEquals(View.GONE, footer.getVisibility());

		// The pull refresh reloads the first page, which is why row waits for 10 again.
		pullDown(l);
		View r = row(m, 10, 1);
		assertEquals("P1", ((TextView) r.findViewById(R.id.tv_project_name)).getText().toString());
		ImageView img = r.findViewById(R.id.iv_plant_pictrue);
		// The image counts as loaded once its drawable is no longer built from R.drawable.plant.
		waitFor(() -> img.getDrawable() != null && shadowOf(img.getDrawable()).getCreatedFromResId() != R.drawable.plant);

		// The downloaded file keeps the name from the url, as the check on "j9.jpg" in the "image"
		// dir shows.
		adapter(m).download(backend.projects(user).get(0).get("url"), new ImageView(m));
		waitForToast("图片下载结束");
		assertTrue(new File(m.getDir("image", 0), "j9.jpg").exists());
	}

	@Test
	public void addProjectSavesItsFields() throws Exception {
		logIn(user, "pw");
		MainActivity m = open(MainActivity.class);
		click(m, R.id.GW_tv_add);
		UserActivity u = next(m, UserActivity.class);
		// Values and views pair by index; the check below reads them back from the keys name,
		// addr, brife, plant_name and mark in the same order.
		String[] v = { "Garden", "Road 1", "Sunny", "Rose", "North" };
		int[] ids = { R.id.et_name, R.id.et_addr, R.id.et_intro, R.id.et_plant_name, R.id.et_mark };
		for (int i = 0; i < ids.length; i++) {
			type(u, ids[i], v[i]);
		}
		click(u, R.id.btn_bottom);
		waitForToast("保存成功");
		assertTrue(u.isFinishing());
		Map<String, String> p = backend.projects(user).get(0);
		assertEquals(Arrays.asList(v), Arrays.asList(p.get("name"), p.get("addr"), p.get("brife"), p.get("plant_name"), p.get("mark")));

		// With "flag" 1 and no project, the screen opens in add mode, as its title shows.
		Intent noProject = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("flag", 1);
		assertEquals("添加项目", text(Robolectric.buildActivity(UserActivity.class, noProject).setup().get(), R.id.tvtitle));
	}

	@Test
	public void editProjectChangesIt() throws Exception {
		logIn(user, "pw");
		backend.addProject(user, "Old", "");
		MainActivity m = open(MainActivity.class);
		// Position 1 is the first project, since the header takes 0.
		longPress(m, 1, 1, R.id.tv_change);
		UserActivity u = next(m, UserActivity.class);
		assertEquals("修改项目", text(u, R.id.tvtitle));
		assertEquals("Old", text(u, R.id.et_name));
		type(u, R.id.et_name, "New");
		click(u, R.id.btn_bottom);
		waitForToast("保存成功");
		assertTrue(u.isFinishing());
		assertEquals("New", backend.projects(user).get(0).get("name"));
	}

	@Test
	public void deleteProjectRemovesItsRow() throws Exception {
		logIn(user, "pw");
		backend.addProject(user, "Keep", "");
		backend.addProject(user, "Gone", "");
		MainActivity m = open(MainActivity.class);
		// Position 2 is "Gone", the second of the two projects.
		longPress(m, 2, 2, R.id.tv_del);
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_sure).performClick();
		waitForToast("删除成功");
		assertEquals(1, rows(m));
		// After the delete, the first project row at position 1 is "Keep".
		assertEquals("Keep", ((PlantInfo) list(m).getItemAtPosition(1)).getName());
		assertEquals(1, backend.projects(user).size());
		assertEquals("Keep", backend.projects(user).get(0).get("name"));
	}

	private static UserActivity details(MainActivity m) throws Exception {
		// A plain click on the first project opens its details rather than the edit form.
		list(m).performItemClick(row(m, 1, 1), 1, 1);
		return next(m, UserActivity.class);
	}

	private static void assertSoil(UserActivity u, String state) {
		// Opens the soil panel and checks that all four monitoring texts show the same state.
		click(u, R.id.rl_detil);
		View panel = popup().getContentView();
		for (int id : new int[] { R.id.tv_monitoring_A, R.id.tv_monitoring_B, R.id.tv_monitoring_C, R.id.tv_monitoring_D }) {
			assertEquals(state, ((TextView) panel.findViewById(id)).getText().toString());
		}
	}

	@Test
	public void detailsShowSoilAndWaterTheProject() throws Exception {
		logIn(user, "pw");
		backend.addProject(user, "Bed", "");
		UserActivity u = details(open(MainActivity.class));
		assertEquals("项目详情", text(u, R.id.tvtitle));
		assertEquals("Bed", text(u, R.id.tv_name));
		// In details the name is shown as text and its edit field is hidden.
		assertEquals(View.VISIBLE, u.findViewById(R.id.tv_name).getVisibility());
		assertEquals(View.GONE, u.findViewById(R.id.et_name).getVisibility());
		assertSoil(u, "干燥");
		assertEquals(View.VISIBLE, u.findViewById(R.id.rightButton).getVisibility());
		click(u, R.id.rightButton);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.et_water_time)).setText("5");
		d.findViewById(R.id.tv_sure).performClick();
		waitForToast("正在浇水中。。。");
		assertTrue(u.isFinishing());
		// Watering sets condition_A to "0" on the backend, and details opened afresh show the
		// changed soil state.
		assertEquals("0", backend.projects(user).get(0).get("condition_A"));
		assertSoil(details(open(MainActivity.class)), "湿润");
	}

	@Test
	public void projectPhotoMenuShowsCapturesAndUploads() throws Exception {
		logIn(user, "pw");
		projectWithPhoto("Pot", "j14.jpg");
		MainActivity m = open(MainActivity.class);
		longPress(m, 1, 1, R.id.tv_change);
		UserActivity u = next(m, UserActivity.class);
		click(u, R.id.ll_head);
		assertTrue(popup().isShowing());
		View menu = popup().getContentView();

		// The viewer gets the project's url, and its bitmap must be 40 wide, the width of the
		// uploaded photo.
		menu.findViewById(R.id.btn_bigger).performClick();
		ImageShower s = next(u, ImageShower.class);
		assertEquals(backend.projects(user).get(0).get("url"), s.getIntent().getStringExtra("url"));
		ImageView big = s.findViewById(R.id.imageview);
		waitFor(() -> width(big) == 40);
		// A tap on the image closes the viewer.
		big.performClick();
		assertTrue(s.isFinishing());

		// The gallery file is prepared here; MediaStoreStandIn gives its path for any query.
		File picked = file("j14pick.jpg");
		byte[] bytes = jpeg(picked, 24, 36);
		mediaStore(picked);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		menu.findViewById(R.id.btn_carema).performClick();
		IntentForResult shot = shadowOf(u).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		File out = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The camera's output is a 32x20 JPEG, so a header width of 32 shows the shot was
		// displayed, and its bytes must equal the upload.
		byte[] shotBytes = jpeg(out, 32, 20);
		shadowOf(u).receiveResult(shot.intent, Activity.RESULT_OK, null);
		waitForToast("上传成功");
		assertEquals(32, width(u.findViewById(R.id.iv_userhead)));
		assertArrayEquals(shotBytes, backend.photo(out.getName()));

		click(u, R.id.ll_head);
		popup().getContentView().findViewById(R.id.btn_picture).performClick();
		Intent pick = shadowOf(u).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A content Uri from the gallery, which the app resolves through MediaStoreStandIn to the
		// 24-wide picked file.
		shadowOf(u).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		waitForToast("上传成功");
		assertEquals(24, width(u.findViewById(R.id.iv_userhead)));
		assertArrayEquals(bytes, backend.photo("j14pick.jpg"));
		assertTrue(shadowOf(u).getManagedCursors().isEmpty()); // a managed cursor, closed, is requeried at restart and throws
	}
}
