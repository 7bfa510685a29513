// Stand-in for the phone in the taxi: runs the app on Robolectric for the start command.
package host;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import elm327.Elm327;
import elm327.ShadowElm327Socket;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.TaxiPlexer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android phone in the taxi: starts the app's launcher activity TaxiPlexer under
 * Robolectric with the ELM327 stand-in bonded, starts the service it asks for, drives a short trip
 * (the speeds below, one a second), then prints the OBD log the app wrote and saves a screenshot
 * of the activity to target/taxiplexer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaxiPlexerRun {
    private static final int[] TRIP_KMH = {0, 10, 25, 40, 50, 50, 50, 45, 30, 20, 10, 0, 0};

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(TaxiPlexerRun.class, "trip"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void trip() throws Exception {
        Elm327 vehicle = new Elm327(48213.7);
        ShadowElm327Socket.bond(vehicle);
        AVL_Service.SDUnitOfDistance = "KM";

        Application app = RuntimeEnvironment.getApplication();
        TaxiPlexer activity = Robolectric.buildActivity(TaxiPlexer.class).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AVL_Service.class, service).create().startCommand(0, 1);

        runFor(3000);
        for (int kmh : TRIP_KMH) {
            vehicle.setSpeed(kmh);
            runFor(1000);
        }

        System.out.println(new String(Files.readAllBytes(new File(app.getFilesDir(), "OBD.log").toPath())));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/taxiplexer.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("\nScreenshot: target/taxiplexer.png");
    }

    /** Lets the phone's main thread and its clock run along with real time. */
    private static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
