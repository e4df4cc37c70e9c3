/*
 * Checks the local gallery. ImageGridActivity lists the pictures in the local detected folder
 * newest first, sends pictures to ShowPicActivity and video thumbnails to the matching video, and
 * opens the Drive folder link. The video opens in ShowVidActivity or, when a setting is on, in an
 * outside player. Files are made in setUp's folder with chosen modification times, so the test
 * fixes their order in the grid. The grid is filled after the activity starts, so each test waits
 * for the adapter before reading items.
 */
package com.netcompss.motion_detection.motion_detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.netcompss.motion_detection.motion_detection.image_grid.BitmapEx;
import com.netcompss.motion_detection.motion_detection.image_grid.ImageGridActivity;
import com.netcompss.motion_detection.motion_detection.image_grid.ShowPicActivity;
import com.netcompss.motion_detection.motion_detection.image_grid.ShowVidActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	private Application app;
	private File folder;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		P.setAdTimer(app);
		folder = P.createLocalDetectedFolderIfNeeded();
	}

	private String picture(String name, long modified) throws Exception {
		File file = new File(folder, name);
		// A 40 by 30 picture is written and then given the chosen modification time, because the
		// grid orders by that time and not by name or by the order of creation.
		P.createFileFromBitmap(file.getPath(), Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		file.setLastModified(modified);
		return file.getPath();
	}

	private ImageGridActivity openGallery() {
		ImageGridActivity gallery = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
		GridView grid = (GridView) gallery.findViewById(R.id.gridview);
		// The adapter is set only once loading ends, so items can't be read before this.
		TestSupport.waitFor(() -> grid.getAdapter() != null);
		return gallery;
	}

	private static BitmapEx item(ImageGridActivity gallery, int position) {
		return (BitmapEx) ((GridView) gallery.findViewById(R.id.gridview)).getAdapter().getItem(position);
	}

	private static Intent clickItem(ImageGridActivity gallery, int position) {
		GridView grid = (GridView) gallery.findViewById(R.id.gridview);
		// The view argument is null and the id equals the position, so the gallery's click
		// handling must work from the position alone.
		grid.performItemClick(null, position, position);
		return shadowOf(gallery).getNextStartedActivity();
	}

	@Test
	public void galleryListsNewestFirstAndRoutesPicturesAndVideos() throws Exception {
		String older = picture("older.jpeg", 1000000L);
		String thumb = picture("clip_thumb.jpeg", 2000000L);
		// An empty clip.mp4 sits beside clip_thumb.jpeg. The video itself is not a grid item, only
		// its thumbnail is, so three of the four files are listed.
		new File(folder, "clip.mp4").createNewFile();
		String newer = picture("newer.jpeg", 3000000L);

		ImageGridActivity gallery = openGallery();
		// The expected order by time is newer at 3000000, clip_thumb at 2000000 and older at
		// 1000000.
		assertEquals(3, ((GridView) gallery.findViewById(R.id.gridview)).getAdapter().getCount());
		assertEquals(newer, item(gallery, 0).path);
		assertEquals(thumb, item(gallery, 1).path);
		assertTrue(item(gallery, 1).isVideoThumb);
		assertEquals(older, item(gallery, 2).path);

		Intent pic = clickItem(gallery, 0);
		assertEquals(ShowPicActivity.class.getName(), pic.getComponent().getClassName());
		assertEquals(newer, pic.getStringExtra("image_path"));

		Intent vid = clickItem(gallery, 1);
		assertEquals(ShowVidActivity.class.getName(), vid.getComponent().getClassName());
		// The thumbnail's click resolves to the video by name: clip_thumb.jpeg leads to clip.mp4
		// in the same folder.
		assertEquals(new File(folder, "clip.mp4").getPath(), vid.getStringExtra("vid_path"));

		// With UseExternalVidPlayer on, the same item is no longer opened in ShowVidActivity.
		// Instead it goes out as a VIEW intent with a file URI and type video/mp4.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UseExternalVidPlayer", true).commit();
		Intent external = clickItem(gallery, 1);
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals(Uri.parse("file://" + folder.getPath() + "/clip.mp4"), external.getData());
		assertEquals("video/mp4", external.getType());

		// Refresh finds a picture that arrived since
		String newest = picture("newest.jpeg", 4000000L);
		// newest.jpeg, at 4000000, is newer than every other file, so once the reload finishes it
		// takes position 0.
		gallery.findViewById(R.id.refresh_pics_button).performClick();
		TestSupport.waitFor(() -> newest.equals(item(gallery, 0).path));
	}

	@Test
	public void driveButtonOpensTheFolderLinkOrSaysThereIsNone() {
		ImageGridActivity gallery = openGallery();
		gallery.findViewById(R.id.drive_button).performClick();
		// With no folder link saved, nothing starts and a toast says there is none.
		assertNull(shadowOf(gallery).getNextStartedActivity());
		assertEquals(app.getString(R.string.no_drive_link_toast), ShadowToast.getTextOfLatestToast());

		P.setDetectedFolderLink(app, "https://drive.example/folders/f1");
		gallery.findViewById(R.id.drive_button).performClick();
		Intent browse = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse("https://drive.example/folders/f1"), browse.getData());
	}

	@Test
	public void showPicShowsTheImageAtItsPath() throws Exception {
		String path = picture("shown.jpeg", 1000000L);
		ShowPicActivity show = Robolectric.buildActivity(ShowPicActivity.class,
				new Intent(app, ShowPicActivity.class).putExtra("image_path", path)).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) show.findViewById(R.id.imageViewFull)).getDrawable()).getBitmap();
		// A width of 40 is the one picture() wrote, so the view holds the bitmap decoded from that
		// file.
		assertEquals(40, shown.getWidth());
	}

	@Test
	public void showVidPlaysItsPathOrSaysItIsEmpty() {
		String path = new File(folder, "clip.mp4").getPath();
		ShowVidActivity play = Robolectric.buildActivity(ShowVidActivity.class,
				new Intent(app, ShowVidActivity.class).putExtra("vid_path", path)).setup().get();
		// The VideoView is checked for the path it was given and for its play state, which the
		// pause and play buttons flip.
		VideoView video = (VideoView) play.findViewById(R.id.videoView1);
		assertEquals(path, shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());
		play.findViewById(R.id.player_button_pause).performClick();
		assertEquals(false, video.isPlaying());
		play.findViewById(R.id.player_button_play).performClick();
		assertTrue(video.isPlaying());

		// An empty vid_path is refused with a toast instead of being played.
		Robolectric.buildActivity(ShowVidActivity.class,
				new Intent(app, ShowVidActivity.class).putExtra("vid_path", "")).setup();
		assertEquals("File URL/path is empty", ShadowToast.getTextOfLatestToast());
	}
}
