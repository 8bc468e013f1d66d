/*
 * Drives the installer activity under Robolectric and checks its info screen, its preview gallery,
 * the copy of six asset files into PACK_DIR, and how Start, Back and destroy behave during and
 * after an install. The install runs on a thread of its own, and the test keeps in step with it
 * through the log stream: a line ending in "Install Index:0" opens atFirstTemplate and parks that
 * thread on goOn, and "Install Thread Exit" releases threadExits. A test clicks Start, waits on
 * atFirstTemplate to act mid-install, then calls waitForInstallThread. removeInstalled runs after
 * each test, so no test sees files copied by an earlier one.
 */
package mineRio.Android.GScene.xmas2;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GSceneInstallerTest
{
	/** The base path in GSceneInstaller plus the path in assets/Info.xml. */
	private static final File PACK_DIR=new File("/sdcard/Camera360/Template/xmas/");
	/**
	 * The two templates bring three files each, which is why one finished template leaves three
	 * files in PACK_DIR and both leave six.
	 */
	private static final String[] FILES={"snow.xml","snow.png","snow_ef.jpg","tree.xml","tree.png","tree_ef.jpg"};

	/**
	 * A count of 1 means the first matching log line is enough to release the waiting test.
	 */
	private final CountDownLatch atFirstTemplate=new CountDownLatch(1);
	/**
	 * Only waitForInstallThread opens this, and it never closes again, so later templates and a
	 * resumed run log past it without blocking.
	 */
	private final CountDownLatch goOn=new CountDownLatch(1);
	/**
	 * Starts with no permits and gains one per thread exit, so each tryAcquire waits for one more
	 * finished run.
	 */
	private final Semaphore threadExits=new Semaphore(0);

	/** Holds the install thread at its log line for the first template until goOn opens. */
	@Before
	public void watchInstallThread()
	{
		// Robolectric echoes each log call to ShadowLog.stream on the thread that made it, so
		// blocking inside println holds the install thread itself. The null output stream discards
		// the text.
		ShadowLog.stream=new PrintStream(OutputStream.nullOutputStream())
		{
			@Override
			public void println(String line)
			{
				// The match is on the line's end because the echoed line carries the level and tag
				// before the message.
				if(line.endsWith("Install Index:0"))
				{
					atFirstTemplate.countDown();
					// The 10-second limit lets the thread go on if a test fails before opening
					// goOn, rather than hanging the run.
					try { goOn.await(10,SECONDS); } catch(InterruptedException e) { }
				}
				if(line.endsWith("Install Thread Exit"))
					threadExits.release();
			}
		};
	}

	@After
	public void removeInstalled()
	{
		// The files go before the directory because File.delete removes only an empty directory. A
		// missing file just makes delete return false.
		for(String name:FILES)
			new File(PACK_DIR,name).delete();
		PACK_DIR.delete();
	}

	@Test
	public void opensWithThePackInfoAndBackClosesWhenIdle()
	{
		// setup() takes the activity through create, start and resume, so the layout is bound
		// before the asserts.
		GSceneInstaller activity=Robolectric.buildActivity(GSceneInstaller.class).setup().get();

		assertEquals(activity.getString(R.string.Title),activity.getTitle().toString());
		assertEquals("Christmas Templates",text(activity,R.id.textName));
		assertEquals("Author:GScene\nVer: 1.0\nTwo Christmas frames for your photos.",text(activity,R.id.TextDesc));
		assertEquals("0/2",text(activity,R.id.TextPercent));
		// Two templates give a progress maximum of 2, which matches the "0/2" count shown before
		// any install.
		assertEquals(2,((ProgressBar)activity.findViewById(R.id.progressbar)).getMax());
		assertEquals(activity.getString(R.string.btn_start),text(activity,R.id.btnStart));

		// With no install running, Back finishes the activity without asking first.
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers="zh-rCN")
	public void chineseLocaleShowsNameCn()
	{
		GSceneInstaller activity=Robolectric.buildActivity(GSceneInstaller.class).setup().get();
		// The zh-rCN qualifier makes resource lookups take that locale, so the Chinese name is
		// shown.
		assertEquals("圣诞模板",text(activity,R.id.textName));
	}

	@Test
	public void galleryShowsOnePreviewPerTemplate()
	{
		GSceneInstaller activity=Robolectric.buildActivity(GSceneInstaller.class).setup().get();
		Gallery gallery=(Gallery)activity.findViewById(R.id.myGallery);

		assertEquals(2,gallery.getAdapter().getCount());
		for(int i=0;i<2;i++)
		{
			// A null convertView makes the adapter inflate a fresh row, whose root is the
			// ImageView itself.
			ImageView view=(ImageView)gallery.getAdapter().getView(i,null,gallery);
			assertEquals(R.id.simple_list_item_icon_iv,view.getId());
			assertNotNull(((BitmapDrawable)view.getDrawable()).getBitmap());
		}
	}

	@Test
	public void startCopiesEveryTemplateAndOkCloses() throws Exception
	{
		GSceneInstaller activity=Robolectric.buildActivity(GSceneInstaller.class).setup().get();

		activity.findViewById(R.id.btnStart).performClick();
		assertTrue(atFirstTemplate.await(10,SECONDS));
		// A press while the thread runs is ignored: StartInstall logs AllCount only when it starts one.
		activity.findViewById(R.id.btnStart).performClick();
		waitForInstallThread();

		// Exactly one AllCount line shows that the second click started no second run.
		assertEquals(1,ShadowLog.getLogsForTag("GSceneInstall").stream().filter(l -> l.msg.startsWith("AllCount")).count());
		assertEquals("2/2",text(activity,R.id.TextPercent));
		assertEquals(2,((ProgressBar)activity.findViewById(R.id.progressbar)).getProgress());
		for(String name:FILES)
		{
			try(InputStream asset=activity.getAssets().open(name))
			{
				// Each copied file must match its asset byte for byte.
				assertArrayEquals(name,asset.readAllBytes(),Files.readAllBytes(new File(PACK_DIR,name).toPath()));
			}
		}

		AlertDialog done=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.tips_Quit),shadowOf(done).getMessage().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the button click posted, so the finish request is visible to the
		// assert.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backStopsAfterTheCurrentTemplateAndStartResumes() throws Exception
	{
		GSceneInstaller activity=Robolectric.buildActivity(GSceneInstaller.class).setup().get();

		stopAfterFirstTemplate(activity);
		assertEquals("1/2",text(activity,R.id.TextPercent));
		// After Yes, the thread ends once template 0 is done, leaving one template's three files.
		assertEquals(3,PACK_DIR.list().length);

		activity.findViewById(R.id.btnStart).performClick();
		waitForInstallThread();
		assertEquals("2/2",text(activity,R.id.TextPercent));
		assertEquals(6,PACK_DIR.list().length);
	}

	@Test
	public void destroyOffersUninstallOnlyAfterEveryTemplate() throws Exception
	{
		ActivityController<GSceneInstaller> stopped=Robolectric.buildActivity(GSceneInstaller.class).setup();
		stopAfterFirstTemplate(stopped.get());
		stopped.pause().stop().destroy();
		// Destroying after a partial install starts no activity.
		assertNull(shadowOf(stopped.get()).getNextStartedActivity());

		ActivityController<GSceneInstaller> installed=Robolectric.buildActivity(GSceneInstaller.class).setup();
		installed.get().findViewById(R.id.btnStart).performClick();
		waitForInstallThread();
		installed.pause().stop().destroy();
		Intent uninstall=shadowOf(installed.get()).getNextStartedActivity();
		// After a full install, destroy starts an ACTION_DELETE intent for the app's own package.
		assertEquals(Intent.ACTION_DELETE,uninstall.getAction());
		assertEquals("package:mineRio.Android.GScene.xmas2",uninstall.getDataString());
	}

	/** Starts an install, presses Back at the first template and answers Yes, then lets it go. */
	private void stopAfterFirstTemplate(Activity activity) throws Exception
	{
		activity.findViewById(R.id.btnStart).performClick();
		assertTrue(atFirstTemplate.await(10,SECONDS));

		pressBack(activity);
		AlertDialog ask=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.tips_Installing),shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Answering Yes stops the install but keeps the activity open.
		assertFalse(activity.isFinishing());

		// The thread is still parked on goOn, so it has to be released before it can see the stop.
		waitForInstallThread();
	}

	/** The thread logs its exit after its last message, so idling then handles them all. */
	private void waitForInstallThread() throws Exception
	{
		goOn.countDown();
		// The time limit turns a stuck thread into a failed test instead of a hung build.
		assertTrue("install thread did not end",threadExits.tryAcquire(20,SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pressBack(Activity activity)
	{
		// A full press is sent, down then up, so a handler on either event sees it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK));
	}

	private static String text(Activity activity,int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}
}
