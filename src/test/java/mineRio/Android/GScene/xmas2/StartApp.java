/*
 * Resolves the launcher activity from the manifest's launch intent and runs it through setup. It
 * prints the title, the name, the description, the template count and the preview count. It then
 * renders the decor view with native graphics into a PNG.
 */
package mineRio.Android.GScene.xmas2;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would: the launcher activity from the manifest, through its
 * lifecycle to the screen. Prints what the screen shows and saves it to target/screen.png.
 * Not part of the test run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		String pkg=RuntimeEnvironment.getApplication().getPackageName();
		// A null result means the manifest declares no MAIN/LAUNCHER activity, which the next
		// assert reports.
		Intent intent=RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		assertNotNull("no launcher activity in the manifest",intent);
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> cls=Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// The intent is passed in so that getIntent() inside the activity returns the launch
		// intent.
		Activity activity=Robolectric.buildActivity(cls,intent).setup().get();

		System.out.println("Title:    "+activity.getTitle());
		System.out.println("Name:     "+text(activity,R.id.textName));
		System.out.println("Desc:     "+text(activity,R.id.TextDesc).replace("\n"," | "));
		System.out.println("Count:    "+text(activity,R.id.TextPercent));
		System.out.println("Previews: "+((Gallery)activity.findViewById(R.id.myGallery)).getCount());

		View root=activity.getWindow().getDecorView();
		// The decor view has its laid-out size only after setup(). NATIVE graphics mode makes
		// draw() render real pixels into the bitmap.
		Bitmap bitmap=Bitmap.createBitmap(root.getWidth(),root.getHeight(),Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist.
		try(FileOutputStream out=new FileOutputStream("target/screen.png"))
		{
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG,100,out);
		}
		System.out.println("Picture:  target/screen.png");
	}

	private static String text(Activity activity,int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}
}
