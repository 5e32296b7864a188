package com.ixdavia.party;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixdavia.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on its host: the launcher screen with the server replacement running, drawn to
 * target/portada.png. Run with: mvn test -Dtest=StartApp (plain "mvn test" leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ReplacementServer server = ReplacementServer.start();
		try {
			PortadaActivity portada = Robolectric.buildActivity(PortadaActivity.class).setup().get();
			// Running the queued main-thread work first lays the window out. With a width or
			// height of 0, createBitmap would throw.
			shadowOf(Looper.getMainLooper()).idle();
			View screen = portada.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// The path is relative to the working directory. The target folder must already exist.
			File png = new File("target", "portada.png");
			FileOutputStream out = new FileOutputStream(png);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Launcher screen written to " + png.getAbsolutePath());
		} finally {
			// Stopping in finally keeps the server from outliving a failed draw.
			server.stop();
		}
	}
}
