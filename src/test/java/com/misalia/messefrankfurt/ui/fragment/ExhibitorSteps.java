package com.misalia.messefrankfurt.ui.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.AppHost;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.DashboardRecyclerViewAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** The user's steps through the exhibitor screens, shared by their tests. */
public class ExhibitorSteps
{
    private final AppHost host;
    public final MainActivity main;
    private final Deque<Intent> sent = new ArrayDeque<>();

    public ExhibitorSteps(AppHost host, MainActivity main)
    {
        this.host = host;
        this.main = main;
        // The exhibitor list's one-off tip was seen, so that it does not cover the list.
        main.getFairApp().getSettingsManager().storeBooleanValue("tutorial_exhibitor", true);
    }

    /** From the dashboard of the first fair, as a returning user with the permissions granted at install. */
    public static ExhibitorSteps start(AppHost host) throws Exception
    {
        AppHost.grantPermissions();
        return new ExhibitorSteps(host, host.startAtDashboard());
    }

    public ExhibitorListFragment openList() throws Exception
    {
        RecyclerView tiles = main.findViewById(R.id.dashboard_view);
        for (int i = 0; i < tiles.getChildCount(); i++)
        {
            DashboardRecyclerViewAdapter.DashboardViewHolder holder = (DashboardRecyclerViewAdapter.DashboardViewHolder) tiles.getChildViewHolder(tiles.getChildAt(i));
            if ("exhibitor".equals(holder.mItem.getKey()))
            {
                holder.mView.performClick();
            }
        }
        assertTrue(waitFor(() -> rows().size() > 0));
        return (ExhibitorListFragment) fragment();
    }

    public Fragment fragment()
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public boolean waitFor(java.util.function.BooleanSupplier condition) throws Exception
    {
        return host.runUntil(condition, 10000);
    }

    public void settle() throws Exception
    {
        host.runUntil(() -> false, 300);
    }

    public RecyclerView list()
    {
        return main.findViewById(R.id.exhibitorsList);
    }

    /** The titles of the exhibitor list's rows, in order. */
    public List<String> rows()
    {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++)
        {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.isShown())
            {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** Types into the list's search field; with submit, presses the keyboard's search key. */
    public void search(String query, boolean submit) throws Exception
    {
        SearchView search = ((AbstractBaseFragment) fragment()).getSearchView();
        search.setIconified(false);
        search.setQuery(query, false);
        settle();
        if (submit)
        {
            TextView text = search.findViewById(R.id.search_src_text);
            text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
    }

    /** Scrolls the list to its end, as a user does to reach its last rows. */
    public void scrollDown(int listId) throws Exception
    {
        settle();
        RecyclerView list = main.findViewById(listId);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle();
    }

    /** Taps the first shown view with the text, or the first clickable view around it. */
    public void tap(String text) throws Exception
    {
        settle();
        View view = AppHost.find(host.topView(), text);
        if (view == null)
        {
            throw new AssertionError("No '" + text + "' in " + AppHost.texts(host.topView()));
        }
        while (!view.isClickable() && view.getParent() instanceof View)
        {
            view = (View) view.getParent();
        }
        view.performClick();
        collect();
        settle();
    }


    public List<String> texts()
    {
        return AppHost.texts(host.topView());
    }

    /** The next intent that the app sent to another app, or null. */
    public Intent sent() throws Exception
    {
        collect();
        return sent.poll();
    }

    /** Keeps the intents sent to other apps, before running the looper drops them, and starts the app's own. */
    private void collect() throws Exception
    {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
        {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
            {
                host.start(intent);
            }
            else
            {
                sent.add(intent);
            }
        }
    }

    /**
     * Installs an app on the device whose activity takes intents of the action (and, when given,
     * data scheme or type); with ACTION_MAIN it is the app's launcher activity.
     */
    public static void install(String packageName, String action, String scheme, String type) throws Exception
    {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.ACTION_MAIN.equals(action) ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_DEFAULT);
        if (scheme != null)
        {
            filter.addDataScheme(scheme);
        }
        if (type != null)
        {
            filter.addDataType(type);
        }
        packages.addIntentFilterForActivity(activity, filter);
    }
}
