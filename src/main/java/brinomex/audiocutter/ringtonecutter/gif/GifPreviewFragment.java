package brinomex.audiocutter.ringtonecutter.gif;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import brinomex.audiocutter.ringtonecutter.R;

/**
 * Dialog that shows a made GIF, playing when the platform decodes it as an animation, and the path
 * it was saved to. The flag says whether back or an outside touch may close it; the close button
 * always does.
 */
public class GifPreviewFragment extends DialogFragment {

    public static GifPreviewFragment newInstance(File gifFile, boolean cancelable) {
        GifPreviewFragment fragment = new GifPreviewFragment();
        Bundle args = new Bundle();
        args.putString("gif_path", gifFile.getAbsolutePath());
        args.putBoolean("gif_cancelable", cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gif_preview, container, false);
        File gifFile = new File(requireArguments().getString("gif_path"));
        setCancelable(requireArguments().getBoolean("gif_cancelable"));
        ImageView image = view.findViewById(R.id.gif_preview_image);
        image.setImageURI(Uri.fromFile(gifFile));
        if (image.getDrawable() instanceof Animatable) {
            ((Animatable) image.getDrawable()).start();
        }
        ((TextView) view.findViewById(R.id.gif_preview_path)).setText(gifFile.getAbsolutePath());
        view.findViewById(R.id.gif_preview_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
