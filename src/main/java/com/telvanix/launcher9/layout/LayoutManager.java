/*
 * Loads the saved launcher layout from app-private storage, reconciles it with the apps the
 * package manager reports as launchable, and tells the home screen what changed. The constructor
 * makes sure the layout file exists, parses it, then starts LoadAppsTask, which runs arrangeApps
 * on a background thread and updates the UI afterwards. arrangeApps matches installed apps to
 * existing slots, appends unplaced ones to the last or new pages, and deletes entries whose
 * package is gone, recording the results in shared fields that onPostExecute then reads.
 */
package com.telvanix.launcher9.layout;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;

import com.telvanix.launcher9.MyApplication;
import com.telvanix.launcher9.launcher.FolderFragment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutManager
{

    private LayoutConfig layout;

    /**
     * These three record the latest run of arrangeApps: the last app appended, the last entry
     * removed, and the folder that lost an entry; the task clears them before each background run.
     */
    LayoutApp lastAddedApp=null;
    LayoutApp removedApp=null;
    LayoutApp changedPage=null;


    public String layoutFileName = "appllicalauncher.json";
    private String initialJson = "[]";
    public static String defaultConfigFile = "default_config.json";
    /**
     * Launcher icons keyed by package name, filled by queryLauncherApps; a package with several
     * launcher activities keeps the icon of the last one queried.
     */
    public Map<String, Drawable> iconCache =  new HashMap<String, Drawable>();
    /**
     * While true, the next finished LoadAppsTask refreshes the whole main activity instead of
     * applying incremental changes.
     */
    private boolean initialized = false;
    /**
     * Set when arrangeApps removed an entry from the dock, so the removal is applied to the dock
     * view rather than a page.
     */
    boolean dockChanged = false;


    /**
     * Order matters: the file must exist before loadConfig reads it, and initialized is set before
     * reload so the first task does a full refresh. reload finds pages already loaded unless the
     * file had none, so it usually skips rereading and only starts the task.
     */
    public LayoutManager(String defaultJson) {
        initialJson = defaultJson;
        ensureConfigFile();
        loadConfig();
        initialized = true;
        reload(true);
    }

    public LayoutConfig getLayout() {
        return layout;
    }

    public void setLayout(LayoutConfig layout) {
        this.layout = layout;
    }


    /**
     * A read failure leaves the text empty, parsing then throws, and fromJson(null) gives empty
     * lists, so the layout is never null afterwards; the return value is always true.
     */
    public Boolean loadConfig() {

        JSONObject jsonroot = null;

        try {
            String jsonraw = readFile(layoutFileName);
            jsonroot = new JSONObject(jsonraw);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        this.layout = LayoutConfig.fromJson(jsonroot);


        return true;
    }


    public void ensureConfigFile() {
        MyApplication app = MyApplication.getInstance();
        try {
            // Opening the file only tests that it exists; if it does not, it is created with the
            // JSON given to the constructor. Other I/O errors are ignored.
            app.openFileInput(layoutFileName).close();
        } catch (FileNotFoundException e) {
            writeFile(layoutFileName, initialJson);
        } catch (IOException e) {
        }

    }

    protected ArrayList<LayoutApp> queryLauncherApps() {
        PackageManager packageManager = MyApplication.getInstance().getPackageManager();
        ArrayList<LayoutApp> result = new ArrayList<LayoutApp>();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Asks for every activity that answers a main launcher intent, which are the entries a
        // home screen shows.
        List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
        if (apps == null) {
            return new ArrayList<LayoutApp>();
        }

        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));


        for (int i=0; i < apps.size(); i++) {

            ResolveInfo app = apps.get(i);
            Context context = MyApplication.getInstance().getApplicationContext();
            // The launcher leaves its own package out of the list.
            if (apps.get(i).activityInfo.applicationInfo.packageName.equals(context.getPackageName())) {
                continue;
            }



            LayoutApp layoutApp = new LayoutApp();
            layoutApp.title = app.loadLabel(packageManager).toString();
            layoutApp.packageName = app.activityInfo.applicationInfo.packageName;
            layoutApp.className = apps.get(i).activityInfo.name;
            layoutApp.type = isSystemApp(app.activityInfo.applicationInfo) ?  LayoutApp.TYPE_SYSTEM_APP :  LayoutApp.TYPE_USER_APP;
            layoutApp.icon = null;
            // Entries start with no saved icon or id; the drawable goes to iconCache instead.
            layoutApp.id = -1;

            Drawable icon = app.activityInfo.loadIcon(packageManager);
            iconCache.put(layoutApp.packageName, icon);

            layoutApp.initLaunchIntent(new ComponentName(app.activityInfo.applicationInfo.packageName,
                    app.activityInfo.name), Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            result.add(layoutApp);
        }

        return result;
    }


    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        public LoadAppsTask(Context context) {
        }



        @Override
        protected Void doInBackground(Void... voids) {
            // Cleared before each run so onPostExecute acts only on changes from this run.
            lastAddedApp = null;
            removedApp = null;
            changedPage = null;

            arrangeApps(true);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A first load refreshes everything and skips the incremental steps below.
            if (initialized) {
                initialized = false;

                if (MyApplication.getInstance().mainActivity !=null) {
                    MyApplication.getInstance().mainActivity.refresh();
                } else {
                    // retry once the main activity is available
                    final Handler handler = new Handler();
                    // If the main activity is still not set after 150 ms, the flag is set again
                    // and a new task is started, so this repeats until the activity exists.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (MyApplication.getInstance().mainActivity !=null) {
                                MyApplication.getInstance().mainActivity.refresh();
                            } else {
                                initialized = true;
                                reload(true);
                            }
                        }
                    }, 150);
                }

                return;
            }

            if (lastAddedApp!=null) {
                FolderFragment lastPage;

                // A last page holding 15 apps or fewer takes the new one; otherwise the adapter
                // creates the page after it. Example: 16 apps on the last page sends the app to a
                // page at index pages.size().
                if (MyApplication.getInstance().pagerAdapter.pages.get(MyApplication.getInstance().pagerAdapter.pages.size()-1).getApplications().size()<=15) {
                   lastPage = MyApplication.getInstance().pagerAdapter.pages.get(MyApplication.getInstance().pagerAdapter.pages.size()-1);
                } else {
                    lastPage = MyApplication.getInstance().pagerAdapter.getOrCreatePage(MyApplication.getInstance().pagerAdapter.pages.size());
                }

                lastPage.addApplication(lastAddedApp);

            }


            if (removedApp!=null) {
                FolderFragment changedFragment;

                // A recorded folder takes priority, and the entry is removed from that folder on
                // its page; otherwise dockChanged decides between the dock view and the page at
                // removedApp.pageIndex.
                if (changedPage==null) {
                    if (!dockChanged) {
                        changedFragment = MyApplication.getInstance().pagerAdapter.getOrCreatePage(removedApp.pageIndex);
                        changedFragment.removeAppInfo(removedApp, null);
                    } else {
                        MyApplication.getInstance().mainActivity.dock.removeAppIcon(removedApp);
                    }
                } else {
                    changedFragment = MyApplication.getInstance().pagerAdapter.getOrCreatePage(changedPage.pageIndex);
                    changedFragment.removeAppInfo(removedApp, changedPage);
                }


            }




        }


    }

    public void reload(boolean fetchApps) {
        JSONObject jsonroot = null;
        // The file is read again only when no pages are loaded, so a layout held in memory is kept
        // across reloads.
        if ((layout == null) || (layout.pages == null) || (layout.pages.size() == 0)) {
            try {
                    String jsonraw = readFile(layoutFileName);
                    jsonroot = new JSONObject(jsonraw);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            layout = LayoutConfig.fromJson(jsonroot);


        }
        // true runs the reconciliation in the background and updates the UI; false runs it on the
        // calling thread with no UI update.
        if (fetchApps) {
            LoadAppsTask loadAppsTask = new LoadAppsTask(MyApplication.getInstance().getApplicationContext());
            loadAppsTask.execute();
        } else {
            arrangeApps(false);
        }

    }

    /**
     * The flag is not consulted. Every dock pass below reads dock.get(0), so the layout needs at
     * least one dock page.
     */
    private void arrangeApps(boolean useJson) {


        ArrayList<LayoutApp> apps = queryLauncherApps();

       ArrayList<LayoutApp> unplacedApps = new ArrayList<LayoutApp>();

        int lastPageIndex = layout.pages.size()-1;

        int i = 0;


        // i is the next free slot on the last page. With exactly two pages it starts at 17, past
        // the 16-slot limit, so the first unplaced app opens a new page; otherwise it is the last
        // page's app count.
        if (layout.pages.size() == 2) {
            i = 17;
        } else {

            i =   (layout.pages.get(layout.pages.size()-1)).apps.size();


        }

        for (int x = 0; x < apps.size(); x++) {

            LayoutApp jsonItem = apps.get(x);

            // Every app from queryLauncherApps has a launch intent, so only its component can be
            // missing, which leaves an empty class name to match against.
            ComponentName componentName = jsonItem.launchIntent.getComponent();
            final String classname;
            if (componentName != null) {
                classname = componentName.getClassName();
            } else {
                classname = "";
            }
            Boolean appHasPlace = Boolean.valueOf(false);

            // An app counts as placed if a slot has its package name, or if the slot's intentUri,
            // used as a regular expression that must match the whole class name, accepts it; such
            // a slot is rewritten to this app. Each break leaves only the current list, so later
            // pages and the dock are still scanned and one app can claim several matching slots.
            for (int k = 0; k < layout.pages.size(); k++) {

                LayoutPage page = layout.pages.get(k);
                for (int y = 0; y < page.apps.size(); y++) {
                    if ((page.apps.get(y)).packageName.equals(jsonItem.packageName)) {
                        appHasPlace = Boolean.valueOf(true);
                        break;
                    }
                    // a slot whose intent pattern matches the class name is taken over by this app
                    if (classname.matches((page.apps.get(y)).intentUri)) {
                        (page.apps.get(y)).packageName = jsonItem.packageName;
                        (page.apps.get(y)).className = jsonItem.className;
                        appHasPlace = Boolean.valueOf(true);
                        break;
                    }

                    // Folder contents are searched one level deep with the same two rules.
                    if ((page.apps.get(y)).children != null) {
                        if ((page.apps.get(y)).children.size() > 0) {
                            for (int k2 = 0; k2 < (page.apps.get(y)).children.size(); k2++) {
                                LayoutPage page2 = (page.apps.get(y)).children.get(k2);
                                for (int y2 = 0; y2 < page2.apps.size(); y2++) {
                                    if ((page2.apps.get(y2)).packageName.equals(jsonItem.packageName)) {
                                        appHasPlace = Boolean.valueOf(true);
                                        break;
                                    }
                                    // a slot whose intent pattern matches the class name is taken over by this app
                                    if (classname.matches((page2.apps.get(y2)).intentUri)) {
                                        (page2.apps.get(y2)).packageName = jsonItem.packageName;
                                        (page2.apps.get(y2)).className = jsonItem.className;
                                        appHasPlace = Boolean.valueOf(true);
                                        break;
                                    }
                                }

                            }
                        }

                    }
                }


            }

            // check the dock too
            for (int z=0; z< layout.dock.get(0).apps.size(); z++) {
                if ((layout.dock.get(0).apps.get(z)).packageName.equals(jsonItem.packageName)) {
                    appHasPlace =  Boolean.valueOf(true);
                    break;
                }
                // a slot whose intent pattern matches the class name is taken over by this app
                if (classname.matches((layout.dock.get(0).apps.get(z)).intentUri)) {
                    (layout.dock.get(0).apps.get(z)).packageName = jsonItem.packageName;
                    (layout.dock.get(0).apps.get(z)).className = jsonItem.className;
                    appHasPlace =  Boolean.valueOf(true);
                    break;
             }
            }

            // Apps found nowhere are queued and placed below in query order, which is sorted by
            // display name.
            if (appHasPlace == false) {
                unplacedApps.add(jsonItem);

            }


        }



        // Pages hold 16 slots. Example: i = 15 puts the app in slot 15 and i becomes 16. The next
        // app opens page lastPageIndex + 1 at slot 0 and i becomes 1. lastAddedApp ends as the
        // last app placed, and only that one is shown incrementally.
        for (int x=0; x< unplacedApps.size(); x++) {
            if (i >=16 ) {
                i=1;
                lastPageIndex +=1;
                LayoutPage addLayoutPage = new LayoutPage();
                // A new page gets its list index as its position.
                addLayoutPage.position = lastPageIndex;
                layout.pages.add(addLayoutPage);
                unplacedApps.get(x).pageIndex = lastPageIndex;
                unplacedApps.get(x).positionInPage=0;
                layout.pages.get(lastPageIndex).apps.add(unplacedApps.get(x));

            } else {

                unplacedApps.get(x).pageIndex = lastPageIndex;
                unplacedApps.get(x).positionInPage = i;
                (layout.pages.get(layout.pages.size() -1)).apps.add(unplacedApps.get(x));
                i += 1;
            }
            lastAddedApp = unplacedApps.get(x);
        }
        dockChanged = false;
        // Removes page entries whose package is no longer reported, keeping empty slots and
        // folders. The exemption is tested inside the loop over reported apps, so when none are
        // reported every entry goes. remove(y--) steps back so the entry that moves into slot y is
        // not skipped.
        for (int x=0; x<layout.pages.size(); x++)
            for (int y=0; y<layout.pages.get(x).apps.size(); y++) {

                boolean appStillExists = false;
                for (int z=0; z<apps.size(); z++) {
                    if ((layout.pages.get(x).apps.get(y).type == LayoutApp.TYPE_NONE)
                            || (layout.pages.get(x).apps.get(y).type == LayoutApp.TYPE_FOLDER))  {
                        appStillExists = true;
                    }
                    if (layout.pages.get(x).apps.get(y).packageName.equals(apps.get(z).packageName)) {
                        appStillExists = true;
                    }
                }

                if (!appStillExists) {
                    // Each removal overwrites removedApp, so only the last entry removed across
                    // all passes is reported.
                    removedApp = layout.pages.get(x).apps.remove(y--);

                }

            }
        // do the same for inside folders

        for (int x=0; x<layout.pages.size(); x++)
            for (int y=0; y<layout.pages.get(x).apps.size(); y++) {
                // Inside folders only empty slots are exempt, and a removal also records the
                // folder in changedPage.
                if ( layout.pages.get(x).apps.get(y).type == LayoutApp.TYPE_FOLDER) {
                  for (int k = 0; k< layout.pages.get(x).apps.get(y).children.size(); k++)  {
                      for (int m =0; m < layout.pages.get(x).apps.get(y).children.get(k).apps.size(); m++) {
                          boolean appStillExists = false;
                          for (int z=0; z<apps.size(); z++) {
                              if ((layout.pages.get(x).apps.get(y).children.get(k).apps.get(m).type == LayoutApp.TYPE_NONE)
                                  )  {
                                  appStillExists = true;
                              }
                              if (layout.pages.get(x).apps.get(y).children.get(k).apps.get(m).packageName.equals(apps.get(z).packageName)) {
                                  appStillExists = true;
                              }
                          }

                          if (!appStillExists) {
                              removedApp = layout.pages.get(x).apps.get(y).children.get(k).apps.remove(m--);
                              changedPage = layout.pages.get(x).apps.get(y);


                          }

                      }


                  }

                }
            }

        // Also check the dock
        for (int x=0; x < layout.dock.get(0).apps.size(); x++) {
            // The dock pass runs last, so if it removes anything removedApp is a dock entry and
            // dockChanged tells onPostExecute so.
            boolean appStillExists = false;
            for (int z=0; z<apps.size(); z++) {
                if ((layout.dock.get(0).apps.get(x).type == LayoutApp.TYPE_NONE)
                        || (layout.dock.get(0).apps.get(x).type == LayoutApp.TYPE_FOLDER))  {
                    appStillExists = true;
                }
                if (layout.dock.get(0).apps.get(x).packageName.equals(apps.get(z).packageName)) {
                    appStillExists = true;
                }
            }
            if (!appStillExists) {
                dockChanged = true;
                removedApp = layout.dock.get(0).apps.remove(x--);
            }
        }

        return;
    }

    private boolean isSystemApp(ApplicationInfo applicationInfo) {
        // True for apps installed on the system image, which decides between TYPE_SYSTEM_APP and
        // TYPE_USER_APP.
        return ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    public void writeFile(String fileName, String data) {

        FileOutputStream fos;
        try
        {
            MyApplication app = MyApplication.getInstance();
            // MODE_PRIVATE replaces any existing content; failures are printed and otherwise
            // ignored.
            fos = app.openFileOutput(fileName, Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(data);
            osw.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    private String readFile (String fileName){
        // On any read error the text gathered so far is returned, and callers fall back to an
        // empty layout when it fails to parse.
        StringBuffer buf = new StringBuffer("");

        try
        {
            MyApplication app = MyApplication.getInstance();
            FileInputStream fis = app.openFileInput(fileName);
            byte[] reader = new byte[1024];
            int read = -1;
            while( (read = fis.read(reader)) != -1)
            {
                    // Each chunk is decoded with the platform default charset.
                    buf.append(new String(reader, 0, read));
            }
            fis.close();


        } catch(Exception e)
        {
            e.printStackTrace();

        }
        if (buf == null) {
            return "nofileyet";
        }
        return buf.toString();
    }


}
