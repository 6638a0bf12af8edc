/*
 * Lets the user choose the player's look and shows a live preview of its header and background.
 * The choices are a plain accent color, a bundled background, a gradient color, or a cropped and
 * blurred photo from the gallery. Clicks on the two horizontal lists arrive in onColorSelected and
 * onItemClick, which redraw the preview through applyHeaderStyle and write theme values to
 * ThemeEngine and the default SharedPreferences at once. A gallery pick goes to UCrop,
 * BlurBitmapTask blurs the crop off the main thread, and the image's palette sets the bottom sheet
 * color. The blurred image itself is saved only by the check button, and every way back passes
 * through the ad helper first.
 */
package brinomex.audiocutter.ringtonecutter.playerthemeColor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import androidx.palette.graphics.Palette;
import theme.engine.config.ThemeConfig;
import theme.engine.config.ThemeEngine;
import brinomex.audiocutter.ringtonecutter.AppConfig;
import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.proapp.InterstitialAdHelper;
import brinomex.audiocutter.ringtonecutter.utils.BitmapBlurHelper;
import brinomex.audiocutter.ringtonecutter.utils.IconUtils;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;

public class SkinActivity extends AppCompatActivity implements
        ThemeColorAdapter.ColorClickListener,
		ThemeColorItemAdapter.ItemClickListener
 {
	/**
	 * Horizontal list of items from buildThemeItems; it is hidden once a cropped photo is shown,
	 * so the blur controls take its place.
	 */
	public RecyclerView colorList;

	/**
	 * Starts as the theme's current color and is replaced by item clicks; the check button commits
	 * it in image mode, and every finished blur redraws the header with it.
	 */
	public int currentColor;
	public ImageView okButton;
	public ThemeColorAdapter themeColorAdapter;
	/**
	 * Stays true until switchToImageStyle runs; the check button reads it to decide whether it
	 * must record image style itself.
	 */
	public boolean useGradient = true;
	ProgressBar progressBar;
	/**
	 * Set only by a successful crop; the blur seek bar reloads the bitmap from this URI, so a crop
	 * must have happened first.
	 */
	public Uri croppedImageUri;
	public RecyclerView accentColorList;
	/**
	 * Nine accent colors, each of which becomes one type-1 item in the theme list.
	 */
	public final static int[] accentColors = {
			Color.parseColor("#F44336"),
			Color.parseColor("#E91E63"),
			Color.parseColor("#673AB7"),
			Color.parseColor("#3F51B5"),
			Color.parseColor("#2196F3"),
			Color.parseColor("#03A9F4"),
			Color.parseColor("#00BCD4"),
			Color.parseColor("#009688"),
			Color.parseColor("#4CAF50")
	};


	/**
	 * Eleven type-3 colors for the second list: #ffb701 and #FFFFFF, then the same nine as
	 * accentColors in the same order.
	 */
	public final static int[] gradientColors = {
			Color.parseColor("#ffb701"),
			Color.parseColor("#FFFFFF"),
			Color.parseColor("#F44336"),
			Color.parseColor("#E91E63"),
			Color.parseColor("#673AB7"),
			Color.parseColor("#3F51B5"),
			Color.parseColor("#2196F3"),
			Color.parseColor("#03A9F4"),
			Color.parseColor("#00BCD4"),
			Color.parseColor("#009688"),
			Color.parseColor("#4CAF50")

	};

	public ImageView previewImage;
	public ImageView headerPreviewImage;
	public SeekBar blurSeekBar;
	public LinearLayout imageStyleView;
	/**
	 * Latest blurred image, written by BlurBitmapTask on a background thread; applyHeaderStyle
	 * prefers it over the saved file, and the check button saves it when it is set.
	 */
	public Drawable backgroundDrawable = null;

	LinearLayout headerView;
	LinearLayout fullPreviewView;

	public InterstitialAdHelper proManager;

	/**
	 * Builds a single-layer LayerDrawable whose layer gets id 100, so applyHeaderStyle can swap
	 * the logo with setDrawableByLayerId(100, ...) without rebuilding the drawable.
	 */
	private LayerDrawable createHeaderDrawable() {
		Drawable background = getResources().getDrawable(R.drawable.audio_video_cutter);

		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{background});
		layerDrawable.setId(0, 100);

		return layerDrawable;
	}



	/**
	 * Crop screen colors come from the current theme. PNG is lossless, so Bitmap compression
	 * ignores the quality of 90, and free-style cropping lets the user move away from the 9:16
	 * frame set in startCrop.
	 */
	private UCrop.Options buildCropOptions() {
		UCrop.Options options = new UCrop.Options();
		options.setCompressionFormat(Bitmap.CompressFormat.PNG);
		options.setCompressionQuality(90);
		int mSubTextColor = MediaUtils.getGradientSubTextColor(getApplicationContext());
		options.setActiveWidgetColor(mSubTextColor);
		options.setToolbarColor(ThemeConfig.getToolbarColor(this, MediaUtils.getCurrentTheme(this)));
		options.setStatusBarColor(ThemeConfig.getToolbarColor(this, MediaUtils.getCurrentTheme(this)));
		options.setToolbarWidgetColor(MediaUtils.getGradientSubTextColor(getApplicationContext()));
		options.setFreeStyleCropEnabled(true);

		return options;
	}





	/**
	 * Request code 1001 is matched in onActivityResult, which hands the chosen image to startCrop.
	 */
	private void pickImageFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 1001);
	}


	/**
	 * When the ad helper wants a second ad, leaving is put off: only a listener is registered, and
	 * its dismissal callback calls onBackPressed, which comes back here and asks
	 * shouldShowSecondAd again. With no helper, or no ad due, the activity closes at once.
	 */
	private void handleBackPress() {
		if (proManager != null && proManager.shouldShowSecondAd()) {
			proManager.setListener(new InterstitialAdHelper.AdDismissListener() {
				@Override
				public void onAdDismissed() {
					SkinActivity.this.onBackPressed();
				}
			});
		} else {
			super.onBackPressed();
		}
	}


	/**
	 * Each save method writes one key to the default SharedPreferences with apply, which updates
	 * the in-memory values at once and writes to disk in the background.
	 */
	public void saveIsImageView(boolean isimage) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("IS_IMAGE_VIEW", isimage);
		editor.apply();
	}

	public void saveGradientViewColor(int colorid) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt("GRADIENT_VIEW_COLOR", colorid);
		editor.apply();

	}
       public void saveGradientSubTextColor(int colorid) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt("GRADIENT_SUB_TEXT_COLOR", colorid);
		editor.apply();

	}

	public void saveGradientTextColor(int colorid) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt("GRADIENT_TEXT_COLOR", colorid);
		editor.apply();

	}

	/**
	 * Sets the tint on the current ThemeEngine theme and commits it with apply.
	 */
	public void applyTintColor(int color){
		ThemeConfig currentTheme = ThemeEngine.edit(this,MediaUtils.getCurrentTheme(this));
		currentTheme.tintColor(color);
		currentTheme.apply();

	}


	/**
	 * Makes one type-3 item per gradientColors entry, a ColorDrawable swatch plus the raw color
	 * int, so eleven colors give eleven items.
	 */
	public ArrayList<SimpleColorItem> buildGradientItems(){
		ArrayList<SimpleColorItem> items = new ArrayList<>();
		for (int i = 0; i < gradientColors.length; i++) {
			items.add(new SimpleColorItem(new ColorDrawable(gradientColors[i]),
					gradientColors[i],3));
		}

        return items;
	}

	/**
	 * List order: the pick-image button (type 5), then the saved photo (type 4) only when
	 * MediaUtils reports image view mode, then the seven bundled backgrounds (type 2), then one
	 * type-1 item per accent color. onColorSelected dispatches on these type numbers.
	 */
	public ArrayList<ColorItem> buildThemeItems(){
		ArrayList<ColorItem> items = new ArrayList<>();


		items.add(new ColorItem(IconUtils.createFabButton
				(CommunityMaterial.Icon.cmd_file_image, R.color.green_600),
				R.color.grey400transparent, 5));

		if(MediaUtils.isImageView(getApplicationContext())){

			items.add(new ColorItem(MediaUtils.getImageViewPath(getApplicationContext()),
					R.color.white_transparent,4));
		}



		items.add(new ColorItem(
				R.drawable.background_0, R.color.player_background_0, 2));
		items.add(new ColorItem(
				R.drawable.background_1, R.color.player_background_1, 2));
		items.add(new ColorItem(
				R.drawable.background_2, R.color.player_background_2, 2));
		items.add(new ColorItem(
				R.drawable.background_3, R.color.player_background_3, 2));
		items.add(new ColorItem(
				R.drawable.background_4, R.color.player_background_4, 2));
		items.add(new ColorItem(
				R.drawable.background_5, R.color.player_background_5, 2));
		items.add(new ColorItem(
				R.drawable.background_6, R.color.player_background_6, 2));



		for (int i = 0; i < accentColors.length; i++) {
			items.add(new ColorItem(new ColorDrawable(accentColors[i]),
					accentColors[i],1));
		}
		
		return items;
	}

	/**
	 * Decodes the saved background image from the stored path and returns null when no file exists
	 * there, so applyHeaderStyle can fall back to the bundled temp drawable.
	 */
	public Drawable loadCustomBackground() {
		File imageFile = new File(String.valueOf(MediaUtils.getImageViewPath(this)));

		if (imageFile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			return new BitmapDrawable(getResources(), bitmap);
		}
		return null;
	}





	/**
	 * Records image style in memory and in preferences, clearing the gradient flag, so after this
	 * call the image flag is true and the gradient flag is false.
	 */
	public void switchToImageStyle() {
		useGradient = false;
		saveIsGradientView(false);
		saveIsImageView(true);

	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Goes on to cropping only when the result carries an image URI.
		if (requestCode == 1001) { // Image from gallery
			if (data != null && data.getData() != null) {
				Uri selectedImageUri = data.getData();
				startCrop(selectedImageUri);
			}
		} else if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) { // Cropped image
			// Loads the crop and starts the first blur with radius 4, which matches the seek bar's
			// start value, then shows the blur controls and the check button.
			croppedImageUri = UCrop.getOutput(data);
			try {
				Bitmap croppedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), croppedImageUri);
				// The serial executor runs blur tasks one after another, so the last one started
				// also finishes last and its image is the one left on screen.
				new BlurBitmapTask(4f).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, croppedImage);
				showImageStyleControls();
			} catch (IOException e) {
				Crashlytics.logException(e);
			}
		} else if (resultCode == UCrop.RESULT_ERROR) { // Crop error
			// UCrop reports failures as RESULT_ERROR and puts the Throwable in the result intent.
			Toast.makeText(this, UCrop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * The back icon, the home menu item and the system back all end up in the ad-aware
	 * handleBackPress.
	 */
	@Override
	public void onBackPressed() {
		handleBackPress();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so the no-title and fullscreen
		// setup comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.skin_main);


		ImageView back = findViewById(R.id.back);
		back.setImageDrawable(IconUtils.createWhiteButton
				(CommunityMaterial.Icon.cmd_keyboard_backspace, 32));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBackPress();
			}
		});

        TextView title = findViewById(R.id.title);
        title.setTextColor(getResources().getColor(R.color.white));
        title.setText(R.string.skin);

		previewImage = findViewById(R.id.image_view);
		headerPreviewImage = findViewById(R.id.iv_preview_header);
		LinearLayout preview = findViewById(R.id.preview_container);

		headerView = findViewById(R.id.header);
		fullPreviewView = findViewById(R.id.fullView);
		imageStyleView = findViewById(R.id.image_style_view);
		// Blur controls stay hidden until a crop succeeds and showImageStyleControls runs.
		imageStyleView.setVisibility(View.GONE);

		blurSeekBar = findViewById(R.id.seekbar_id);
		// The start value 4 equals the radius of the first blur after cropping, so the bar matches
		// the image shown.
		blurSeekBar.setProgress(4);
		blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Blurs only when the user lets go of the bar, so dragging does not queue one task per
			// step. The progress is used directly as the radius; releasing at 10 blurs with radius
			// 10.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				float radius = seekBar.getProgress();
				try {
					Bitmap croppedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), croppedImageUri);
					new BlurBitmapTask(radius).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, croppedImage);
				} catch (IOException e) {
					Crashlytics.logException(e);
				}

			}
		});

		colorList = findViewById(R.id.color_id);
		colorList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));


		themeColorAdapter = new ThemeColorAdapter(this, buildThemeItems(), this);
		colorList.setAdapter(themeColorAdapter);

		currentColor = ThemeConfig.getThemeColor(this, MediaUtils.getCurrentTheme(this));
		// Restores the preview from saved settings: the stored sub-text color becomes the header
		// color, and the stored view mode picks the applyHeaderStyle branch.
		previewImage.setImageDrawable(applyHeaderStyle(MediaUtils.getGradientSubTextColor(getApplicationContext()),MediaUtils.getViewMode(this)));
		accentColorList = findViewById(R.id.accent_color_id);
		accentColorList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));


		ThemeColorItemAdapter itemAdapter = new ThemeColorItemAdapter(this, buildGradientItems(), this);
		accentColorList.setAdapter(itemAdapter);


		progressBar = findViewById(R.id.toolbarprogress);


		okButton = findViewById(R.id.ok);
		// Hidden until a cropped photo is shown.
		okButton.setVisibility(View.GONE);
		okButton.setImageDrawable(IconUtils.createWhiteButton
				(CommunityMaterial.Icon.cmd_check, 24));
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okButton.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);


				// After a crop, useGradient is still true unless a type-3 or type-4 item was
				// clicked first, so this branch records image style for a new photo and uses
				// currentColor for tint and gradient.
				if(useGradient){
					switchToImageStyle();
					applyTintColor(currentColor);
					saveGradientPlayerColor(R.color.grey400transparent);
					saveGradientTextColor(R.color.white);
					saveGradientSubTextColor(R.color.grey400transparent);
					// Runs after saveGradientSubTextColor and writes the same key, so the stored
					// sub-text color ends up as currentColor.
					applyGradientColor(currentColor);
				}


				// Only this button saves the blurred image; leaving by back does not.
				if (backgroundDrawable!= null){
					MediaUtils.saveDrawableAsTemp(backgroundDrawable, getApplicationContext());

				}

				// The handler posts to the main thread's looper, and finishing 200 ms later leaves
				// the progress bar visible for a moment.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
						finish();
					}
				}, 200);
			}
		});


		// Loaded during setup so handleBackPress can ask it whether an ad is due.
		proManager = new InterstitialAdHelper();
		proManager.loadAd(AppConfig.getInstance());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Blurs one bitmap off the main thread and then, on the main thread, shows the result and
	 * takes the bottom sheet color from it.
	 */
	private class BlurBitmapTask extends AsyncTask<Bitmap, Void, Drawable> {
		public float radius;

		BlurBitmapTask(float radius) {
			this.radius = radius;
		}

		@Override
		protected Drawable doInBackground(Bitmap... bitmaps) {
			// Only the first bitmap is used. If blurring throws, the stack trace is printed and
			// backgroundDrawable keeps its earlier value, which is returned, so a failed re-blur
			// shows the last good image again.
			Bitmap bitmap = bitmaps[0];
			try {
				backgroundDrawable = BitmapBlurHelper.blurBitmap(bitmap, getApplicationContext(), 6
						, radius );
			} catch (Exception e) {
				e.printStackTrace();
			}

			return backgroundDrawable;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Drawable blurredBackgroundDrawable) {
			// A null result, from a first blur that failed, leaves the preview as it was.
			if (blurredBackgroundDrawable == null) {

			} else {
               previewImage.setImageDrawable(applyHeaderStyle(currentColor, 102));
				fullPreviewView.setBackground(blurredBackgroundDrawable);
				// The cast requires blurBitmap to return a BitmapDrawable; any other Drawable type
				// would throw here.
				Bitmap bit = ((BitmapDrawable) blurredBackgroundDrawable).getBitmap();
				applyPaletteColor(bit);

			}
		}


	}

	/**
	 * Palette generation runs asynchronously. When it finishes, the bottom sheet color is the
	 * vibrant swatch's RGB, else the muted swatch's, else the resource id R.color.grey600 itself.
	 */
	public void applyPaletteColor(Bitmap bit) {
		Palette.Builder palette = new Palette.Builder(bit);
		palette.generate(new Palette.PaletteAsyncListener() {
			@Override
			public void onGenerated(Palette colorPalette) {
				Palette.Swatch vibrantSwatch = colorPalette.getVibrantSwatch();
				Palette.Swatch mutedSwatch = colorPalette.getMutedSwatch();
				if (vibrantSwatch != null) {
					saveBottomSheetTheme(vibrantSwatch.getRgb());

				} else if (mutedSwatch != null) {
					saveBottomSheetTheme(mutedSwatch.getRgb());

				} else {
					saveBottomSheetTheme(R.color.grey600);

				}
			}
		});
	}



	// mode 101: gradient view, 102: image view, anything else: plain color
	private LayerDrawable applyHeaderStyle(int color,int mode) {
		// Each call starts from a fresh header drawable. Besides returning it, every branch also
		// sets the headerView and fullPreviewView backgrounds and the header preview image, so the
		// call changes the screen directly; only the last branch uses the color argument.
		LayerDrawable headerDrawable = createHeaderDrawable();

		if (mode == 101) {
			headerDrawable.setDrawableByLayerId(100, getResources().getDrawable(R.drawable.audio_video_cutter));
			fullPreviewView.setBackgroundResource(MediaUtils.getGradientViewColor(this));
			headerPreviewImage.setImageResource(R.drawable.header_white_transparent);
			headerView.setBackground(null);
		} else if (mode == 102) {
			headerView.setBackground(null);
			headerDrawable.setDrawableByLayerId(100, getResources().getDrawable(R.drawable.audio_video_cutter));
			// In image mode the first available background wins: the blurred image in memory, then
			// the saved file, then the bundled temp drawable. loadCustomBackground decodes the
			// file on each call, so when the file exists it is decoded twice.
			if (backgroundDrawable!= null){
				fullPreviewView.setBackground(backgroundDrawable);
			}else if(loadCustomBackground() != null){
				fullPreviewView.setBackground(loadCustomBackground());
			}else{
				fullPreviewView.setBackgroundResource(R.drawable.temp);
			}

			headerPreviewImage.setImageResource(R.drawable.header_white_transparent);
			headerPreviewImage.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
		} else {
			headerDrawable.setDrawableByLayerId(100, getResources().getDrawable(R.drawable.audio_video_cutter_black));
			headerView.setBackgroundColor(color);
			headerPreviewImage.setImageResource(R.drawable.header_white_transparent);
			headerPreviewImage.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
			fullPreviewView.setBackground(null);

		}

		headerDrawable.invalidateSelf();

		return headerDrawable;
	}

	/**
	 * Holds either a palette RGB or a color resource id, depending on the caller.
	 */
	public void saveBottomSheetTheme(int color) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("BOTTOM_SHEET_THEME", color);
		editor.apply();
	}


	/**
	 * Replaces the theme list with the blur controls and shows the check button; it is called only
	 * after a crop has loaded.
	 */
	public void showImageStyleControls() {
		colorList.setVisibility(View.GONE);
		imageStyleView.setVisibility(View.VISIBLE);
		okButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Updates the theme's gradient color and also overwrites GRADIENT_SUB_TEXT_COLOR with the same
	 * value, so whichever of this and saveGradientSubTextColor runs last decides what is stored.
	 * Every caller here runs this one last.
	 */
	public void applyGradientColor(int color){
		ThemeConfig currentTheme = ThemeEngine.edit(this,MediaUtils.getCurrentTheme(this));
		currentTheme.gradientColor(color);
		currentTheme.apply();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("GRADIENT_SUB_TEXT_COLOR",color);
        editor.apply();
	}

	@Override
	public void onColorSelected(ColorItem colorItem) {
		// Type 1, an accent color, gives a plain-color preview (mode 103 reaches the last branch
		// of applyHeaderStyle) with dark text. Both view flags are cleared, and the color becomes
		// the tint and the gradient color.
		if (colorItem.getType() == 1) {
			previewImage.setImageDrawable(applyHeaderStyle(colorItem.getColorId(),103));
			saveGradientTextColor(R.color.grey900);
			saveGradientSubTextColor(R.color.grey900transparent);
			applyGradientColor(colorItem.getColorId());
			saveIsGradientView(false);
			saveIsImageView(false);
			currentColor = colorItem.getColorId();
			applyTintColor(colorItem.getColorId());
			saveBottomSheetTheme(R.color.white);
		} else if(colorItem.getType() == 2){
			// Type 2, a bundled background, saves its id before the mode-101 preview reads the
			// gradient view color back. #ffb701 becomes the tint, the gradient color and
			// currentColor, and the item's player color goes to both the player key and the bottom
			// sheet key.
			saveGradientViewColor(colorItem.getColorId());
			currentColor = Color.parseColor("#ffb701");
			previewImage.setImageDrawable(applyHeaderStyle(currentColor, 101));
			saveGradientTextColor(R.color.white);
			saveGradientSubTextColor(R.color.grey400transparent);
			applyGradientColor(Color.parseColor("#ffb701"));
			saveIsGradientView(true);
			saveIsImageView(false);
			applyTintColor(Color.parseColor("#ffb701"));
			saveGradientPlayerColor(colorItem.getPlayerColorId());
			saveBottomSheetTheme(colorItem.getPlayerColorId());
		}else if (colorItem.getType() == 5){
			// Type 5 only starts the gallery pick; everything after that happens in
			// onActivityResult.
			pickImageFromGallery();
		} else if(colorItem.getType() == 4){
			// Type 4 reapplies the saved photo: image style is set first, then the mode-102
			// preview loads the background, with white text and #ffb701 for tint and gradient.
			switchToImageStyle();

			previewImage.setImageDrawable(applyHeaderStyle(Color.parseColor("#ffb701"),102));
			saveGradientTextColor(R.color.white);
			saveGradientSubTextColor(R.color.grey400transparent);
			applyGradientColor(Color.parseColor("#ffb701"));
			applyTintColor(Color.parseColor("#ffb701"));
			saveGradientPlayerColor(R.color.grey400transparent);
			saveBottomSheetTheme(R.color.player_background_1);


		}


	}

	/**
	 * Paired with IS_IMAGE_VIEW; every item handler that sets one of the two flags also sets the
	 * other.
	 */
	public void saveIsGradientView(boolean isGradient) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("IS_GRADIENT_VIEW", isGradient);
		editor.apply();
	}

	public void saveGradientPlayerColor(int color){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("GRADIENT_PLAYER_COLOR", color);
		editor.apply();
	}


	/**
	 * Writes to one fixed cache file, so each crop replaces the last one; the 9:16 ratio is only
	 * the starting frame.
	 */
	public void startCrop(Uri imageUri) {
		UCrop uCrop = UCrop.of(imageUri, Uri.fromFile(new File(getCacheDir(), "cv_croppedImage.png")));
		uCrop.withAspectRatio(9,16);
		uCrop.withOptions(buildCropOptions());
		uCrop.start(this);
	}

	@Override
	public void onItemClick(SimpleColorItem colorItem) {
		// Type-3 gradient items switch to image style and use the clicked color for the header
		// preview, the gradient view color, tint, gradient and player color, with white text.
		if(colorItem.getType() == 3){
			switchToImageStyle();

			previewImage.setImageDrawable(applyHeaderStyle(colorItem.getColorId(), 102));
			saveGradientViewColor(colorItem.getColorId());
			currentColor = colorItem.getColorId();
			saveGradientTextColor(R.color.white);
			saveGradientSubTextColor(R.color.grey400transparent);
			applyGradientColor(colorItem.getColorId());
			applyTintColor(colorItem.getColorId());
			saveGradientPlayerColor(colorItem.getColorId());

		}
	}



}
