/*
 * Shows a three-page intro built on AppIntro, with fade transitions between pages. onCreate also
 * creates an InterstitialAdHelper, starts loading its ad, and posts the helper in a sticky
 * ProStatusEvent, so an EventBus subscriber that registers later still receives it. Done and Skip
 * behave the same: both start MainActivity and then finish the intro, so going back from the main
 * screen does not return here.
 */
package brinomex.audiocutter.ringtonecutter.intro;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;

import org.greenrobot.eventbus.EventBus;

import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.proapp.InterstitialAdHelper;
import brinomex.audiocutter.ringtonecutter.utils.ProStatusEvent;

public class IntroActivity extends AppIntro {


    public InterstitialAdHelper proManager;

    private void openMainActivity() {

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }


    public void postProEvent(){

        EventBus.getDefault().postSticky(new ProStatusEvent(proManager));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSlide(new FirstIntroSlide());
        addSlide(new SecondIntroSlide());
        addSlide(new ThirdIntroSlide());

        proManager = new InterstitialAdHelper();
        proManager.loadAd(AppConfig.getInstance());

        setFadeAnimation();
        // Runs after proManager is assigned, so the posted event never carries null.
        postProEvent();


    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        openMainActivity();
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        openMainActivity();
        finish();


    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);


    }
}
