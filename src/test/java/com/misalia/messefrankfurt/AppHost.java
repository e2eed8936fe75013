package com.misalia.messefrankfurt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.RemoteTrendLoader;
import com.misalia.messefrankfurt.server.FairServer;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.TutorialOnboardingFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Does the host's part for the app under Robolectric: starts the fair's server stand-in, points
 * the app's server setting at it, starts the manifest's launcher activity and follows the
 * activities that the app starts, runs the main looper, saves screenshots and reads the texts
 * on screen.
 */
public class AppHost
{
    public final FairServer server;
    public final String serverUrl;
    public Activity activity;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    public AppHost() throws Exception
    {
        this(new FairServer());
    }

    public AppHost(FairServer fairServer) throws Exception
    {
        // A new app process: the statics of the last test's process go (FileProvider keeps the
        // file roots of the process, and each test has its own files directory).
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setStaticField(RemoteTrendLoader.class, "sInstance", null);
        server = fairServer;
        serverUrl = server.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("server_url", serverUrl).commit();
    }

    /** A copy of the server's sample data with one file replaced, for a server with other data. */
    public static File dataWith(String path, String content) throws Exception
    {
        Path source = Paths.get("stubs/server/data");
        Path copy = Files.createTempDirectory("fairdata");
        try (Stream<Path> files = Files.walk(source))
        {
            for (Path file : (Iterable<Path>) files::iterator)
            {
                Path target = copy.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file))
                {
                    Files.createDirectories(target);
                }
                else
                {
                    Files.copy(file, target);
                }
            }
        }
        Files.write(copy.resolve(path), content.getBytes(StandardCharsets.UTF_8));
        return copy.toFile();
    }

    /**
     * As a returning user of this version, who has seen the onboarding pages: starts the app,
     * picks the first fair and runs until the dashboard shows.
     */
    public MainActivity startAtDashboard() throws Exception
    {
        returningUser();
        launch(null, null);
        if (!runToMain(0) || !(activity instanceof MainActivity))
        {
            throw new AssertionError("No dashboard: " + texts(topView()));
        }
        return (MainActivity) activity;
    }

    /** Stores that the onboarding pages of this version were seen, so that the dashboard is not covered. */
    public static void returningUser()
    {
        MesseFrankfurtApp app = (MesseFrankfurtApp) RuntimeEnvironment.getApplication();
        for (String seen : new String[]{TutorialOnboardingFragment.ONBOARDING_NEW_FEATURES,
                TutorialOnboardingFragment.ONBOARDING_IMPORTANT_DATA, TutorialOnboardingFragment.ONBOARDING_QUESTIONS})
        {
            app.getSettingsManager().storeBooleanValue(seen, true);
        }
        app.getSettingsManager().storeIntValue("version_name", BuildConfig.VERSION_CODE);
    }

    /** Grants every permission that the manifest asks for, as an install that grants them. */
    public static void grantPermissions() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Starts the launcher activity, handing on the fragment and id extras when both are given. */
    public Activity launch(String fragment, String id) throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (fragment != null && id != null)
        {
            intent.putExtra("fragment", fragment);
            intent.putExtra("id", id);
        }
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws Exception
    {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper, and starts each activity that the app asks for, until the condition holds. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
            {
                start(next);
                continue;
            }
            if (condition.getAsBoolean())
            {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** From the launcher to MainActivity or an error dialog; a list of fairs is answered by tapping the entry given. */
    public boolean runToMain(int fairChoice) throws Exception
    {
        return runUntil(() ->
        {
            if (activity instanceof MainActivity || dialog() != null)
            {
                return true;
            }
            ListView list = activity.findViewById(R.id.listView);
            if (list != null && list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() > fairChoice)
            {
                System.out.println("Fair list: " + texts(list));
                shadowOf(list).performItemClick(fairChoice);
            }
            return false;
        }, 60000);
    }

    public Dialog dialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The view of the top window: a showing dialog, else the activity. */
    public View topView()
    {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    public File screenshot(String name) throws Exception
    {
        View view = topView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static View find(View view, String text)
    {
        if (!view.isShown())
        {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the visible text views below the view, in drawing order. */
    public static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts)
    {
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The end of a test: the activities started are destroyed, so that no window of theirs outlives it, and the server stops. */
    public void stop()
    {
        controllers.forEach(ActivityController::close);
        server.stop();
    }
}
