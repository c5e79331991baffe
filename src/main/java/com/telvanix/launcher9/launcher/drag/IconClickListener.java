/*
 * Handles a tap on an icon. Nothing happens while the owning page reports pagerScrollable.
 * Otherwise, a tap inside a non-droppable folder page passes that folder's icon to dropIcon, a
 * folder icon is passed to dropIcon, and in uninstall mode a non-user app gets a toast. Other taps
 * start the icon's launch intent. When the intent is missing, uses the custom-ad action, or
 * throws, the tap opens a random offers link, or runs the boost animation and shows an
 * interstitial from one of three ad libraries chosen by the intent's type extra.
 */
package com.telvanix.launcher9.launcher.drag;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.telvanix.launcher9.MyApplication;
import com.telvanix.launcher9.R;
import com.telvanix.launcher9.layout.LayoutApp;
import com.telvanix.launcher9.launcher.FolderFragment;
import com.telvanix.launcher9.launcher.Home;
import com.telvanix.launcher9.launcher.IconLayout;
import com.galvolin.BoostActivity;
import com.ironsource.mobilcore.MobileCore;
import com.jirbo.adcolony.s;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.util.Random;

public class IconClickListener implements View.OnClickListener {
    private FolderFragment owner;
    Random random;
    public IconClickListener(FolderFragment owner){
        this.owner = owner;
        random = new Random();
    }
    @Override
    public void onClick(View v) {
        if (owner == null){
            // Without an owner from the constructor, the page shown in Home.pager is used and then
            // kept for later taps.
            owner = MyApplication.getInstance().pagerAdapter.getPages().get(Home.pager.getCurrentItem());
        }
        if (owner.pagerScrollable == false){
            // The IconLayout is stored on the tapped view as a tag under the R.string.view_appinfo
            // key.
            final IconLayout iconLayout = (IconLayout) v.getTag(R.string.view_appinfo);


            final MyApplication app = MyApplication.getInstance();
            if (iconLayout.getIconFragment().isLabelHidden() && !iconLayout.getIconFragment().canDrop()){
                // Four parents up from the folder's pager is the IconLayout that holds the folder.
                IconLayout icon = (IconLayout) ((FolderFragment) iconLayout.getIconFragment()).pager.getParent().getParent().getParent().getParent();
                icon.getIconFragment().dropIcon(icon);
                return;
            }

            if (iconLayout.appInfo.type == LayoutApp.TYPE_FOLDER) {
                iconLayout.getIconFragment().dropIcon(iconLayout);
            }else {

                // should we uninstall?
                if (app.uninstallMode) {
                    // can we uninstall this app?
                    boolean canUninstall = iconLayout.appInfo.type == LayoutApp.TYPE_USER_APP;

                    // A user app that can be uninstalled needs nothing more from this listener.
                    if (!canUninstall){
                        Toast.makeText(owner.getActivity(), "Can't uninstall "+iconLayout.appInfo.title, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // The custom-ad action is never started directly, and a launch that throws is
                    // swallowed so the tap falls through.
                    if (iconLayout.launchIntent != null && !iconLayout.launchIntent.getAction().equals("android.intent.action.SHOW_CUSTOM_AD")) {
                        try {
                            owner.startActivity(iconLayout.launchIntent);
                            return;
                        }catch (Exception ex){}
                    }
                    // a failed launch falls through to the offers / ad handling below
                    if (iconLayout.appInfo.intentUri.equals("offers_links_intent"))
                    {
                        try {
                            // The link index is uniform over IconLayout.offersLinks.
                            int index = random.nextInt(IconLayout.offersLinks.length);
                            owner.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(IconLayout.offersLinks[index])));

                        }catch (Exception ex){}
                    } else {
                        //------------- Random Advertisement ----------------////

                        String type = null;
                        if (iconLayout.launchIntent != null)
                        {
                            type = iconLayout.launchIntent.getStringExtra("type");
                        }

                        // A missing or "random" type picks one of the three ad names uniformly.
                        if ((type == null)||("random".equals(type)))
                        {
                            String[] types = new String[3];
                            types[0] = "mobilecore";
                            types[1] = "startapp";
                            types[2] = "adcolony";

                            Random typeRandom = new Random();
                            type = types[typeRandom.nextInt(3)];
                        }

                        // Two animators run in turn on the icon container. When the first ends,
                        // the icon switches to booster_green; when the second ends, BoostActivity
                        // starts with fromwidget false. This branch doesn't return, so the ad
                        // selection below runs as well.
                        if (iconLayout.appInfo.intentUri.equals("boost_widget")){
                            final View v1 = iconLayout.getInnerWrapper().findViewById(R.id.icon_container);
                            final AnimatorSet set1 = (AnimatorSet) AnimatorInflater.loadAnimator(owner.pager.getContext(),
                                    R.anim.boost_rotation_accelerate);
                            set1.setTarget(v1);


                            final AnimatorSet set2 = (AnimatorSet) AnimatorInflater.loadAnimator(owner.pager.getContext(),
                                    R.anim.boost_rotation_decelarate
                            );
                            set2.setTarget(v1);
                            set1.addListener(new Animator.AnimatorListener() {

                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    iconLayout.iconView.setImageDrawable(owner.pager.getContext().getResources().getDrawable(R.drawable.booster_green));
                                    // The second animator's listener is attached only once the
                                    // first animation ends, so BoostActivity starts after both
                                    // have run.
                                    set2.addListener(new Animator.AnimatorListener() {

                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            Intent intent = new Intent(owner.pager.getContext(),BoostActivity.class);
                                            intent.putExtra("fromwidget", false);
                                            owner.pager.getContext().startActivity(intent);

                                            }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }
                                    });
                                    set2.start();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }
                            });
                            set1.start();
                        }


                        // The StartAppAd loads asynchronously and shows on arrival. On failure,
                        // adColony.b() picks between adColony.f() and a MobileCore interstitial.
                        if (type != null && type.equals("startapp")){

                            final StartAppAd ad = new StartAppAd(owner.getActivity());

                            ad.loadAd(new AdEventListener() {

                                @Override
                                public void onReceiveAd(Ad receivedAd) {
                                    ad.showAd();
                                }

                                @Override
                                public void onFailedToReceiveAd(Ad failedAd) {
                                    s adColony = new s();
                                    if (adColony.b())
                                    {
                                        adColony.f();
                                    }
                                    else
                                    {
                                        MobileCore.showInterstitial(owner.getActivity(), null);
                                    }
                                }
                            });

                        } else if (type != null && type.equals("adcolony")){
                            final s adColony = new s();

                            // adColony.b() is checked first; otherwise a ready StartAppAd is
                            // shown, else a MobileCore interstitial.
                            if (adColony.b())
                            {
                                adColony.f();
                            }
                            else
                            {
                                final StartAppAd ad = new StartAppAd(owner.getActivity());
                                if (ad.isReady())
                                {
                                    ad.showAd();
                                }
                                else
                                {
                                    MobileCore.showInterstitial(owner.getActivity(), null);
                                }
                            }

                        }
                        else {
                            // Any other type tries a ready MobileCore interstitial, then a ready
                            // StartAppAd, then adColony.f().
                            if (MobileCore.isInterstitialReady())
                            {
                                MobileCore.showInterstitial(owner.getActivity(), null);
                            }
                            else
                            {
                                final StartAppAd ad = new StartAppAd(owner.getActivity());
                                final s adColony = new s();

                                if (ad.isReady())
                                {
                                    ad.showAd();
                                }
                                else
                                {
                                    adColony.f();
                                }
                            }
                        }




                    }
                }
            }
        }


    }
}
