/*
 * Renders one launcher app icon as an ImageView. bindItem picks a base drawable for the bound
 * LayoutApp. drawIcon then builds the final bitmap: a built-in icon chosen by matching the
 * intent's component string, or the app's own icon cut by a scaled shape mask, with today's date
 * painted on calendar entries. The drawn and cachedIcon fields make drawIcon render once and reuse
 * that result until drawn is cleared. loadAd swaps in a native ad's title and image, redraws, and
 * calls refreshIcon, which applies the result on the main thread and updates the label in the
 * enclosing IconLayout.
 */
package com.telvanix.launcher9.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvanix.launcher9.MyApplication;
import com.telvanix.launcher9.R;
import com.telvanix.launcher9.layout.LayoutApp;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class AppIconView extends ImageView {
    public LayoutApp item;

    /**
     * Chooses the content source in loadAd: 1 is the native ad request, 2 is the pair of download
     * threads.
     */
    public int mode = 0;

    /**
     * Set to true once ad or downloaded content has replaced the item's title and icon and has
     * been drawn.
     */
    public boolean adLoaded = false;

    /**
     * Shared by all instances and replaced with a new generator on each masked draw.
     */
    public static Random random;

    /**
     * Its component string decides which built-in drawable drawIcon uses; null means no built-in
     * icon matches.
     */
    public Intent intent;

    /**
     * Result of the last full render in drawIcon, reused while drawn is true.
     */
    public Drawable cachedIcon;

    /**
     * Guard for drawIcon: while true the bitmap is not rebuilt and only cachedIcon is reapplied;
     * loadAd clears it to force a new render.
     */
    public boolean drawn;

    /**
     * The first view whose intent URI contains "calendar" registers itself here, so the date icon
     * can be reached without a view reference.
     */
    public static AppIconView calendarIcon;

    /**
     * Input to drawIcon when no built-in icon matches, and replaced by its rendered output.
     */
    public Drawable icon;

    public int iconWidth;

    public int iconHeight;

    /**
     * When true, packageOf returns "" so no built-in icon matches, and the fallback icon is drawn
     * without the mask.
     */
    public boolean ignoreComponent;

    /**
     * Makes sure the mask setup and first render in bindItem happen only once per view.
     */
    public Boolean initialized = false;

    public AppIconView(Context context) {

        super(context);
    }


    /**
     * Picks the base drawable in priority order: a drawable resource named by item.icon, then the
     * application's icon cache keyed by package name, then a fixed fallback resource.
     */
    public void bindItem(LayoutApp item) {
        this.item = item;
        if (this.item.icon != null) {
            int resid = 0;
            try {
                // getIdentifier returns 0 when no drawable has that name, and resid stays 0 if the
                // lookup throws.
                resid = getResources().getIdentifier(this.item.icon, "drawable", getContext().getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            icon = getResources().getDrawable(resid);

        } else if (MyApplication.getInstance().getIconCache().containsKey(this.item.packageName)) {
            this.icon = MyApplication.getInstance().getIconCache().get(this.item.packageName);

        } else {
            icon = getResources().getDrawable(R.drawable.common_signin_btn_text_light);
        }

        // Only the first bind renders; later binds replace only the item and icon fields.
        if (!initialized) {
            // The size can only shrink: it is capped by the launcher_app_icon_width dimension and
            // by the current field values, and width and height are kept equal.
            iconHeight = iconWidth = (int) Math.min(getResources().getDimension(R.dimen.launcher_app_icon_width), Math.min(iconWidth, iconHeight));
            Bitmap maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_mask);
            // The mask is rescaled only when its size differs from the icon size, because DST_IN
            // compositing draws it at 0,0 unscaled. The original is recycled to release its pixels
            // at once.
            if (iconWidth != maskBitmap.getWidth() || iconHeight != maskBitmap.getHeight()) {
                Bitmap scaled = Bitmap.createScaledBitmap(maskBitmap, iconWidth, iconHeight, true);
                maskBitmap.recycle();
                maskBitmap = scaled;
            }


            drawIcon(getContext(), iconWidth, iconHeight, maskBitmap);


            this.setImageDrawable(icon);
        }

        initialized = true;

    }

    /**
     * Posted to the main looper because loadAd's callbacks and download threads call it off the UI
     * thread. The label is found on the third ancestor, which must be an IconLayout, or the cast
     * fails. A null icon hides the view instead of showing an empty image.
     */
    protected void refreshIcon() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (icon != null) {
                    setImageDrawable(icon);
                    ((TextView)((IconLayout) getParent().getParent().getParent()).findViewById(R.id.label)).setText( item.title);
                } else {
                    AppIconView.this.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * The first matching branch wins, so order matters: a component containing both "camera" and
     * "calendar" gets the camera icon. Every test but the weather one is case-sensitive, so
     * "calculator" matches only in lower case.
     */
    public void drawIcon(final Context context, final int iconWidth, final int iconHeight, Bitmap maskBitmap) {


        if (!drawn) {
            // Overdraw margin for masked icons, 7% of each side, truncated: a 96 px icon gives
            // (int) 6.72 = 6, so the drawable spans -6..102 and its edges fall outside the mask.
            // It is 0 when there is no mask.
            final int innerWidth = maskBitmap != null ? (int) (iconWidth * .07) : 0;
            final int innerHeight = maskBitmap != null ? (int) (iconHeight * .07) : 0;
            Bitmap iconBitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(iconBitmap);
            // Returns "" for a null intent, a missing component or ignoreComponent. Then no branch
            // matches and the item's own icon is used. Else it is "package/class", so both the
            // package and the activity names below can match.
            String pkgName = packageOf(intent, ignoreComponent);
            Drawable drawable;
            // Only the fallback branch can set this, so built-in icons are never masked.
            boolean masked = false;
            if (pkgName.contains("com.facebook.katana.")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_facebook);
            } else if (pkgName.contains("PeopleActivity") || pkgName.contains("htccontacts.Browse")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_contacts);
            } else if (pkgName.contains("calculator")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_calc);
            } else if (pkgName.contains("DialtactsActivity") || pkgName.contains("Dialer")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_phone);
            } else if (pkgName.contains("camera")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_camera);
            } else if (pkgName.contains("Gallery") || pkgName.contains("AlbumMain")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_photos);
            } else if (pkgName.contains("ClockPackage") || pkgName.contains("com.android.deskclock")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_clock);
            } else if (pkgName.contains("com.android.email")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_mail);
            } else if (pkgName.contains("com.google.android.maps.MapsActivity")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_maps);
            } else if (pkgName.contains("com.android.settings.Settings")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_settings);
            } else if (pkgName.contains("android.app.music") || pkgName.contains("MusicBrowser")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_music);
            } else if (pkgName.contains("com.android.vending")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_playstore);
            } else if (pkgName.contains("calendar")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_calendar);
            } else if (pkgName.contains("ConversationComposer") || pkgName.contains("ui.ConversationList")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_messages);
            } else if (pkgName.contains("Memo") || pkgName.contains("Notes")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_notes);
            } else if (pkgName.contains("myfiles") || pkgName.contains("FileManager")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_folder);
            } else if (pkgName.contains("com.google.android.apps.chrome")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_chrome);
            } else if (pkgName.contains("com.google.android.youtube.app")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_youtube);
            } else if (pkgName.contains("com.dropbox.android")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_dropbox);
            } else if (pkgName.contains("com.google.android.apps.docs")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_googledrive);
            } else if (pkgName.contains("com.instagram.android")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_instagram);
            } else if (pkgName.contains("android.app.video")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_videos);
            } else if (pkgName.contains("com.twitter.android")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_twitter);
            } else if (pkgName.toLowerCase(Locale.ENGLISH).contains("weather")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_weather);
            } else if (pkgName.contains("VoiceSearchActivity")) {
                drawable = context.getResources().getDrawable(R.drawable.ic_voice);
            } else {
                // The app's own icon is masked only when a mask was given and component matching
                // is not disabled.
                masked = maskBitmap != null && !ignoreComponent;
                drawable = icon;
            }

            // A "boost_widget" item is still masked but gets neither the gradient nor the enlarged
            // bounds.
            final boolean isActivemask = masked && !item.intentUri.equals("boost_widget");

            // Masked icons are drawn enlarged over a random two-colour gradient background
            if (isActivemask) {
                // Each masked draw gets a new generator reseeded from its own output, so the two
                // colours differ on every render.
                random = new Random();
                random.setSeed(random.nextLong());
                int c1 = Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
                random.setSeed(random.nextLong());
                int c2 = Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
                // A vertical gradient running from c1 at the top to c2 at the canvas bottom,
                // painted over the whole bitmap before the icon.
                LinearGradient linearGradient
                        = new LinearGradient(0, 0, 0, canvas.getHeight(), c1, c2, Shader.TileMode.CLAMP);
                Paint maskPaint = new Paint();
                maskPaint.setShader(linearGradient);


                canvas.drawPaint(maskPaint);
                drawable.setBounds(-innerWidth, -innerHeight, iconWidth + innerWidth, iconHeight + innerHeight);
            } else {
                drawable.setBounds(0, 0, iconWidth, iconHeight);
            }
            drawable.draw(canvas);

            if (masked) {
                Paint maskedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // DST_IN keeps the icon's pixels only where the mask is opaque, scaling their
                // alpha by the mask's alpha, so the mask's shape becomes the icon outline.
                maskedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                canvas.drawBitmap(maskBitmap, 0, 0, maskedPaint);
                maskedPaint.setXfermode(null);
            }
            // The rendered bitmap replaces icon, so a later call with drawn cleared composes on
            // top of this result, not the original app icon.
            icon = new BitmapDrawable(context.getResources(), iconBitmap);
            icon.setBounds(0, 0, iconWidth, iconHeight);


            // The date text is painted onto the same canvas after masking, so it sits unmasked
            // over the icon bitmap wrapped just above.
            if (item.intentUri.contains("calendar")) {
                if (calendarIcon == null)
                    calendarIcon = this;
                String calendarFormat = getContext().getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                        .getString(getContext().getString(R.string.preferences_calendar_key), "value_calendar_month"); //default month
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("dd");
                String date = sdf.format(cal.getTime());
                String dow = "";
                // The preference picks the top line: "value_calendar_day" gives the weekday,
                // "value_calendar_month" gives the month, and any other value leaves it empty.
                if (calendarFormat.equals("value_calendar_day"))
                    dow = new SimpleDateFormat("E").format(cal.getTime());
                else if (calendarFormat.equals("value_calendar_month"))
                    dow = new SimpleDateFormat("MMM").format(cal.getTime());
                final float scale = getResources().getDisplayMetrics().density;
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Top line size is a third of the height less a tenth of that: for 96 px, 96/3 =
                // 32, minus 32/10 = 3, gives 29. The baseline sits at that same y, so the text
                // hugs the top edge.
                int size = iconHeight / 3 - (iconHeight / 3) / 10;
                p.setTextSize(size);
                Rect textBounds = new Rect();
                p.getTextBounds(dow, 0, dow.length(), textBounds);
                p.setColor(Color.parseColor(MyApplication.getInstance().getPreferences().getString("calendar_text_color", "#000000")));
                // Centring subtracts innerWidth, shifting the text left of the true centre when
                // masked: with 96 px, margin 6 and text 40 wide, x = (96-6-40)/2 = 25.
                int xPos = (iconWidth - innerWidth - textBounds.width()) / 2;
                int yPos = size;
                canvas.drawText(dow, xPos, yPos, p);
                // The day number uses a baseline near the bottom, 96 - 9 = 87 for 96 px, and a
                // text size of two thirds of that in integer math, 87/3*2 = 58.
                size = iconHeight - (iconHeight / 10);
                p.setTextSize(size / 3 * 2);
                final Rect textBounds2 = new Rect();
                p.getTextBounds(date, 0, date.length(), textBounds2);
                p.setColor(Color.parseColor(MyApplication.getInstance().getPreferences().getString("calendar_number_color", "#000000")));
                xPos = (iconWidth - innerWidth - textBounds2.width()) / 2;
                yPos = size;
                canvas.drawText(date, xPos, yPos, p);
            }

            cachedIcon = icon;
            drawn = true;
        }
        // Runs even when nothing was rebuilt, putting the cached render back into icon after it
        // was replaced elsewhere, such as by a bind.
        if (!cachedIcon.getBounds().isEmpty())
            this.icon = cachedIcon;
    }

    public static String packageOf(Intent target, Boolean ignoreComponent) {
        String pkgName = "";
        if (target != null && !ignoreComponent) {
            final ComponentName app = target.getComponent();
            if (app != null)
                pkgName = app.flattenToString();
        }
        return pkgName;
    }

    /**
     * Width, height and mask are passed to drawIcon once new content arrives, so they should match
     * the values bindItem used.
     */
    public void loadAd(final Context context, final int width, final int height, final Bitmap shapemask) {

        // Only the native ad source (mode 1) is active
        mode = 1;
        switch (mode) {
            case 1:
                final StartAppNativeAd nativeAd = new StartAppNativeAd(context);
                // Asks for a single ad whose image is downloaded automatically at 150x150, so
                // getImageBitmap holds a bitmap once onReceiveAd runs.
                nativeAd.loadAd(new NativeAdPreferences()
                        .setAdsNumber(1)
                        .setAutoBitmapDownload(true)    // Retrieve Ad Images Automatically
                        .setImageSize(NativeAdPreferences.NativeAdBitmapSize.SIZE150X150), // Set Image Size (from enum)
                        new AdEventListener() {
                            @Override
                            public void onReceiveAd(Ad arg0) {
                                ArrayList<NativeAdDetails> ads = nativeAd.getNativeAds();
                                if (ads.size() > 0) {
                                    final NativeAdDetails details = ads.get(0);
                                    AppIconView.this.item.title = details.getTitle();
                                    AppIconView.this.icon = new BitmapDrawable(context.getResources(), details.getImageBitmap());
                                    adLoaded = true;
                                    // Clearing drawn is needed, or drawIcon would just reapply the
                                    // cached render and ignore the ad image.
                                    drawn = false;
                                    drawIcon(context, width, height, shapemask);
                                    refreshIcon();
                                    // The impression is reported only after the ad content has
                                    // been drawn and queued for display.
                                    details.sendImpression(context);
                                    ((IconLayout) AppIconView.this.getParent().getParent().getParent()).setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            details.sendClick(context);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailedToReceiveAd(Ad arg0) {
                            }
                        });

                break;
            case 2:
                ((TextView)findViewById(R.id.label)).setText("loading .. ");
                // The icon and title are fetched on two separate threads. Each renders only if the
                // other's result is already present, so the thread that finishes second does the
                // drawing.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL newurl = new URL("http://www.icons.example/icon/indexg.php");
                            icon = Drawable.createFromStream(newurl.openStream(), null);
                            if (icon == null)
                                throw new IllegalArgumentException("No icon received");
                            else {
                                if (AppIconView.this.item.title != null) {
                                    adLoaded = true;
                                    drawIcon(context, width, height, shapemask);
                                    refreshIcon();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On failure the view is still refreshed, and refreshIcon hides it if
                            // icon is null.
                            refreshIcon();
                        }
                    }
                }).start();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL newurl = new URL("http://icons.example/icon/title.txt");
                            BufferedReader in = new BufferedReader(new InputStreamReader(newurl.openStream()));
                            String input = in.readLine();
                            // An empty or missing first line counts as failure and leaves
                            // item.title unchanged.
                            if (input == null || input.length() == 0)
                                throw new IllegalArgumentException("No title received");
                            AppIconView.this.item.title = input;
                            if (icon != null) {
                                adLoaded = true;
                                drawIcon(context, width, height, shapemask);
                                refreshIcon();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            refreshIcon();
                        }
                    }
                }).start();
                break;
            default:

        }
    }
}
