/*
 * Supplies the third intro page as a fragment whose view is inflated from the intro3 layout, not
 * attached to the container, as fragment views require.
 */
package brinomex.audiocutter.ringtonecutter.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import brinomex.audiocutter.ringtonecutter.R;

public class ThirdIntroSlide extends Fragment
 {
     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         return inflater
                 .inflate(R.layout.intro3, container, false);

     }
 }
