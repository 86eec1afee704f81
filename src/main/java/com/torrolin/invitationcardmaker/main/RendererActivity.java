/*
 * Previews a template's animation in a GLTextureView with looping background audio, and lets the
 * user switch between three animation styles, pick new audio, hand the choices back to the caller
 * or export an MP4. onCreate reads the template id, animation type and audio from the launching
 * intent, then builds the preview either at once or after the first-run beta dialog is dismissed.
 * setupAnimationView sizes the video and the view, wires the renderer callbacks that drive the
 * loading dialog, audio playback and replay button, and then starts the renderer. Audio picks come
 * back through onActivityResult with request 598. Renderer error messages lead to a report email
 * sent with request 478, and its return closes the activity; SaveVideoTask encodes the video off
 * the main thread.
 */
package com.torrolin.invitationcardmaker.main;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.codec.test.CodecTester;

import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;
import com.torrolin.invitationcardmaker.create.Template;
import com.torrolin.invitationcardmaker.test.MessageDialog;
import com.torrolin.invitationcardmaker.texture.GLTextureView;
import com.torrolin.invitationcardmaker.utility.ImageUtils;

import java.io.File;

public class RendererActivity extends AppCompatActivity implements View.OnClickListener {
   private RelativeLayout animRel1;
   private RelativeLayout animRel2;
   private RelativeLayout animRel3;
   private RecyclerView audioRecyclerView;
   private LinearLayout audioRecyclerLayout;
   /**
    * Template being previewed: read from the intent (default 0), used to load the template row and
    * sent back as oldTemplateId.
    */
   private int templateId;
   private RelativeLayout changeStyleRel;
   private RelativeLayout changeAudioRel;
   private RelativeLayout styleRel;
   private RelativeLayout audioRel;
   private TextView selectedToneText;
   private GLTextureView textureView;
   private ImageButton replayButton;
   private Button muteButton;
   private ImageView iconUp;
   private float screenWidth;
   private float availableHeight;
   /**
    * Size handed to the renderer and to the encoder; setupAnimationView forces both values to be
    * even.
    */
   private float videoWidth;
   private float videoHeight;
   private Context context;
   SharedPreferences preferences;
   /**
    * One dialog shared by showProgressDialog and the renderer callbacks. It shows progress text
    * while the renderer initialises and is dismissed on animation start or surface loss.
    */
   MessageDialog loadingDialog = null;
   /**
    * Animation style 1, 2 or 3. It stays 2 unless the intent supplies mAnimationType, and the
    * three style cards change it.
    */
   private int animationType = 2;
   /**
    * Raw resource name of the current built-in audio. It keeps its last value when file audio is
    * picked, so the tone label and rel_save_video still resolve a raw id from it.
    */
   private String audioResourceId = "dooblydoo";
   /**
    * Non-null only while the audio comes from a URI; rel_make_changes uses this to tell file audio
    * from raw audio, and SaveVideoTask passes it to the codec.
    */
   private String audioPath = null;
   MediaPlayer mediaPlayer;
   /**
    * Kept across audio changes so a newly created player gets the same volume and icon.
    */
   private boolean muted = false;
   /**
    * Set when the texture surface is destroyed; onActivityResult reads and clears it to decide
    * whether to replay the animation.
    */
   private boolean animationDone = false;
   /**
    * True between onPause and onResume, and cleared on any activity result. onAnimationStart uses
    * it to keep the animation paused and the audio silent while the activity is hidden.
    */
   private boolean inBackground = false;

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      this.inBackground = false;
      // Returning from the report email (478) always closes the preview.
      if (requestCode == 478) {
         this.finish();
      }

      // 598 is the audio picker. On any other result the current player keeps playing.
      if (resultCode == RESULT_OK && requestCode == 598) {
         // isRawFile defaults to true. resourcePath is then a raw resource name; otherwise it is a
         // URI string.
         boolean isRawFile = data.getBooleanExtra("isRawFile", true);
         String resourcePath = data.getStringExtra("resourcePath");
         // The old player is stopped and released before it is replaced, so two loops cannot
         // overlap; the field still refers to the released player until it is reassigned below.
         MediaPlayer oldPlayer = this.mediaPlayer;
         if (oldPlayer != null) {
            oldPlayer.stop();
            this.mediaPlayer.release();
         }

         if (isRawFile) {
            // Clearing audioPath marks the audio as raw again for rel_make_changes.
            this.audioPath = null;
            int resId = ResourceUtils.getResourceId(this, "raw", resourcePath);
            this.audioResourceId = resourcePath;
            this.mediaPlayer = MediaPlayer.create(this.context, resId);
         } else {
            this.audioPath = resourcePath;
            this.mediaPlayer = MediaPlayer.create(this.context, Uri.parse(this.audioPath));
         }

         MediaPlayer newPlayer = this.mediaPlayer;
         // MediaPlayer.create returns null when the source cannot be opened; in that case the
         // volume and the mute icon are left as they were.
         if (newPlayer != null) {
            newPlayer.setLooping(true);
            if (!this.muted) {
               this.mediaPlayer.setVolume(1.0F, 1.0F);
               this.muteButton.setBackgroundResource(R.drawable.unmute);
            } else {
               this.mediaPlayer.setVolume(0.0F, 0.0F);
               this.muteButton.setBackgroundResource(R.drawable.mute);
            }
         }

         // If the surface was destroyed while the picker was open, only the flag is cleared here;
         // otherwise the animation restarts with the new player in place.
         if (this.textureView.isSurfaceReady()) {
            if (this.animationDone) {
               this.animationDone = false;
            } else {
               this.textureView.playAnimation();
            }
         }
      }

   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      // Back, replay and tone ids are checked first, and the switch handles the rest. Back
      // finishes the activity, replay restarts the animation only once the renderer is ready, and
      // the tone label toggles the audio list, with the up icon shown whenever the list is hidden.
      int id = view.getId();
      if (id != R.id.btn_back) {
         if (id != R.id.btn_replay) {
            if (id != R.id.selected_tone) {
               boolean isRawFile = true;
               switch(id) {
               // Each style card stores its type, pushes it to the renderer and gives the selected
               // border only to itself; background 0 clears the other two.
               case R.id.rel_anim1:
                  this.animationType = 1;
                  this.textureView.setAnimationType(this.animationType);
                  this.animRel1.setBackgroundResource(R.drawable.border_selected);
                  this.animRel2.setBackgroundResource(0);
                  this.animRel3.setBackgroundResource(0);
                  break;
               case R.id.rel_anim2:
                  this.animationType = 2;
                  this.textureView.setAnimationType(this.animationType);
                  this.animRel1.setBackgroundResource(0);
                  this.animRel2.setBackgroundResource(R.drawable.border_selected);
                  this.animRel3.setBackgroundResource(0);
                  break;
               case R.id.rel_anim3:
                  this.animationType = 3;
                  this.textureView.setAnimationType(this.animationType);
                  this.animRel1.setBackgroundResource(0);
                  this.animRel2.setBackgroundResource(0);
                  this.animRel3.setBackgroundResource(R.drawable.border_selected);
                  break;
               case R.id.rel_change_audio:
                  // Ignored until the renderer reports ready.
                  if (this.textureView.isRendererReady()) {
                     Intent audioIntent = new Intent(this, AudioListActivity.class);
                     this.startActivityForResult(audioIntent, 598);
                  }
                  break;
               case R.id.rel_change_style:
                  // This shows the style panel and hides the audio panel.
                  this.audioRecyclerLayout.setVisibility(View.GONE);
                  this.iconUp.setVisibility(View.VISIBLE);
                  this.audioRel.setVisibility(View.GONE);
                  this.styleRel.setVisibility(View.VISIBLE);
                  this.changeAudioRel.setBackgroundResource(R.drawable.overlay);
                  this.changeStyleRel.setBackgroundResource(R.drawable.trans);
                  break;
               case R.id.rel_make_changes:
                  // A non-null audioPath means file audio. The result then carries the path in
                  // audioResId instead of the raw name, with isRawFile false.
                  if (this.audioPath != null) {
                     isRawFile = false;
                  }

                  Intent resultIntent = new Intent();
                  // Result keys oldTemplateId, isRawFile, audioResId and mAnimationType; the last
                  // three match the extras onCreate reads.
                  resultIntent.putExtra("oldTemplateId", this.templateId);
                  resultIntent.putExtra("isRawFile", isRawFile);
                  String audio;
                  if (isRawFile) {
                     audio = this.audioResourceId;
                  } else {
                     audio = this.audioPath;
                  }

                  resultIntent.putExtra("audioResId", audio);
                  resultIntent.putExtra("mAnimationType", this.animationType);
                  this.setResult(RESULT_OK, resultIntent);
                  this.finish();
                  break;
               case R.id.rel_save_video:
                  // The raw id is resolved from the last raw name even when file audio is active,
                  // and SaveVideoTask passes both this id and audioPath to the codec. The preview
                  // size is given as the video size.
                  int resId = ResourceUtils.getResourceId(this, "raw", this.audioResourceId);
                  (new SaveVideoTask(this.context, resId, this.templateId, (int)this.videoWidth, (int)this.videoHeight, (int)this.videoWidth, (int)this.videoHeight)).execute(new String[0]);
               }
            } else if (this.audioRecyclerLayout.getVisibility() == View.VISIBLE) {
               this.audioRecyclerLayout.setVisibility(View.GONE);
               this.iconUp.setVisibility(View.VISIBLE);
            } else {
               this.audioRecyclerLayout.setVisibility(View.VISIBLE);
               this.iconUp.setVisibility(View.GONE);
            }
         } else if (this.textureView.isRendererReady()) {
            this.textureView.playAnimation();
         }
      } else {
         this.finish();
      }

   }

   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Fullscreen with the action bar hidden, so the display metrics below describe the area the
      // preview can use, before the ImageUtils.dpToPx(105) deduction.
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      this.setContentView(R.layout.activity_render);
      this.getSupportActionBar().hide();
      this.context = this;
      this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
      DisplayMetrics metrics = new DisplayMetrics();
      this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      this.screenWidth = metrics.widthPixels;
      this.availableHeight = metrics.heightPixels - ImageUtils.dpToPx(this, 105.0F);
      // OpenGL ES 2.0 or higher is required
      boolean supportsGles2;
      // reqGlEsVersion keeps the major version in the upper 16 bits, so 131072 (0x20000) means
      // version 2.0.
      if (((ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion >= 131072) {
         supportsGles2 = true;
      } else {
         supportsGles2 = false;
      }

      // Built before the GL check but shown only by showProgressDialog, from setupAnimationView or
      // the surface callback.
      this.loadingDialog = new MessageDialog(this, android.R.style.Theme_DeviceDefault_Dialog);
      this.loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.loadingDialog.setCancelable(true);
      this.loadingDialog.setContentView(R.layout.simple_progress_dialog);
      if (supportsGles2) {
         this.iconUp = this.findViewById(R.id.icon_up);
         this.textureView = this.findViewById(R.id.textureView);
         RelativeLayout mainRel = this.findViewById(R.id.main_rel);
         this.animRel1 = this.findViewById(R.id.rel_anim1);
         this.animRel2 = this.findViewById(R.id.rel_anim2);
         this.animRel3 = this.findViewById(R.id.rel_anim3);
         this.changeStyleRel = this.findViewById(R.id.rel_change_style);
         this.changeAudioRel = this.findViewById(R.id.rel_change_audio);
         this.styleRel = this.findViewById(R.id.style_rel);
         this.audioRel = this.findViewById(R.id.audio_rel);
         this.selectedToneText = this.findViewById(R.id.txt_selected_tone);
         this.audioRecyclerLayout = this.findViewById(R.id.audioRecyclerView_layout);
         this.muteButton = this.findViewById(R.id.mute);
         this.replayButton = this.findViewById(R.id.btn_replay);
         // Intent defaults: template 0, animation type 2 and raw audio.
         this.templateId = this.getIntent().getIntExtra("templateId", 0);
         this.animationType = this.getIntent().getIntExtra("mAnimationType", 2);
         boolean isRawFile = this.getIntent().getBooleanExtra("isRawFile", true);
         int resId;
         if (isRawFile) {
            this.audioResourceId = this.getIntent().getStringExtra("audioResId");
            resId = ResourceUtils.getResourceId(this, "raw", this.audioResourceId);
            this.mediaPlayer = MediaPlayer.create(this.context, resId);
         } else {
            this.audioPath = this.getIntent().getStringExtra("audioResId");
            this.mediaPlayer = MediaPlayer.create(this.context, Uri.parse(this.audioPath));
         }

         // The tone label is a string resource named after the raw audio. With file audio,
         // audioResourceId still holds the field's initial name, so that label is shown.
         resId = ResourceUtils.getResourceId(this, "string", this.audioResourceId);
         this.selectedToneText.setText(resId);
         MediaPlayer player = this.mediaPlayer;
         if (player != null) {
            player.setLooping(true);
         }

         this.audioRecyclerView = this.findViewById(R.id.audioRecyclerView);
         this.audioRecyclerView.setHasFixedSize(true);
         LinearLayoutManager layoutManager = new LinearLayoutManager(this);
         this.audioRecyclerView.setLayoutManager(layoutManager);
         // ACTION_DOWN anywhere on the audio panel hides an open list. Returning false lets
         // the touch reach the child views.
         this.audioRel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
               if (event.getAction() == MotionEvent.ACTION_DOWN && RendererActivity.this.audioRecyclerLayout.getVisibility() == View.VISIBLE) {
                  RendererActivity.this.audioRecyclerLayout.setVisibility(View.GONE);
               }

               return false;
            }
         });
         // The beta dialog appears until its OK button stores betaInstruction. Either way
         // setupAnimationView runs, directly here or from the dialog's dismiss listener.
         if (this.preferences.getBoolean("betaInstruction", false)) {
            this.setupAnimationView();
         } else {
            this.showBetaDialog();
         }

         // Clicking the matching style card applies the intent's type and highlights that card; a
         // type other than 1–3 leaves no card selected.
         int type = this.animationType;
         if (type == 1) {
            this.findViewById(R.id.rel_anim1).performClick();
         } else if (type == 2) {
            this.findViewById(R.id.rel_anim2).performClick();
         } else if (type == 3) {
            this.findViewById(R.id.rel_anim3).performClick();
         }
      } else {
         // Without GLES 2.0 the activity shows an error and closes without looking up any views.
         Toast.makeText(this, this.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
         this.finish();
      }

   }

   @Override
   public void onDestroy() {
      // Stops the player only if it is playing, then releases it and sets the field to null so
      // later callbacks see no player.
      MediaPlayer player = this.mediaPlayer;
      if (player != null) {
         if (player.isPlaying()) {
            this.mediaPlayer.stop();
         }

         this.mediaPlayer.release();
         this.mediaPlayer = null;
      }

      super.onDestroy();
   }

   @Override
   protected void onPause() {
      super.onPause();
      this.inBackground = true;
      // Audio, animation and the replay button change only when a player is actually playing.
      MediaPlayer player = this.mediaPlayer;
      if (player != null && player.isPlaying()) {
         this.mediaPlayer.pause();
         this.textureView.setPaused(true);
         this.replayButton.setVisibility(View.VISIBLE);
      }

   }

   @Override
   protected void onResume() {
      super.onResume();
      this.inBackground = false;
   }

   private void setupAnimationView() {
      // Runs once, from onCreate or from the beta dialog's dismiss listener, and shows the loading
      // dialog before any renderer work.
      this.showProgressDialog();
      DatabaseHandler handler = DatabaseHandler.fromContext(this.context);
      Template template = handler.getTemplate(this.templateId);
      // The handler is closed right after the single read.
      handler.close();
      int width = (int)this.screenWidth;
      int height = (int)this.availableHeight;
      String ratio = template.getRatio();
      // Size sources in order: a non-empty "W:H" ratio (for example "9:16" gives 9 and 16), then
      // the pixel size of a Temp_Path image, then the screen area itself.
      if (!"".equals(ratio)) {
         String[] parts = ratio.split(":");
         width = Integer.parseInt(parts[0]);
         height = Integer.parseInt(parts[1]);
      } else if (template.getProfileType().equals("Temp_Path")) {
         File file = new File(template.getImagePath());
         BitmapFactory.Options options = new BitmapFactory.Options();
         // inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
         options.inJustDecodeBounds = true;
         BitmapFactory.decodeFile(file.getAbsolutePath(), options);
         width = options.outWidth;
         height = options.outHeight;
      }

      // Both sizes come from ImageUtils.fitSizeInts with the same source size. The view bound is
      // 50dp shorter than the video bound, so the on-screen view can be smaller than the exported
      // video.
      int[] videoSize = ImageUtils.fitSizeInts(width, height, (int)this.screenWidth, (int)this.availableHeight);
      int[] viewSize = ImageUtils.fitSizeInts(width, height, (int)this.screenWidth, (int)this.availableHeight - (int)ImageUtils.dpToPx(this, 50.0F));
      // keep the video dimensions even
      if (videoSize[0] % 2 != 0) {
         // An odd size drops by one; for example 1081 x 1921 becomes 1080 x 1920.
         videoSize[0] -= 1;
      }

      if (videoSize[1] % 2 != 0) {
         videoSize[1] -= 1;
      }

      this.videoWidth = videoSize[0];
      this.videoHeight = videoSize[1];
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewSize[0], viewSize[1]);
      params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
      this.textureView.setLayoutParams(params);
      this.textureView.setTextureAnimListener(new GLTextureView.TextureAnimListener() {
         // Progress text goes through runOnUiThread because it touches the dialog. For example, 42
         // shows "(42%) " followed by the init_data text.
         @Override
         public void onProgress(final int progress) {
            RendererActivity.this.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  MessageDialog dialog = RendererActivity.this.loadingDialog;
                  StringBuilder message = new StringBuilder();
                  message.append("(");
                  message.append(progress);
                  message.append("%) ");
                  message.append(RendererActivity.this.getResources().getString(R.string.init_data));
                  dialog.setMessage(message.toString());
               }
            });
         }

         @Override
         public void onAnimationEnd() {
            // Audio is paused, not stopped, so onAnimationStart can seek it back to 0 and start it
            // again; the replay button is shown only when a player exists.
            if (RendererActivity.this.mediaPlayer != null) {
               if (RendererActivity.this.mediaPlayer.isPlaying()) {
                  RendererActivity.this.mediaPlayer.pause();
               }

               RendererActivity.this.replayButton.setVisibility(View.VISIBLE);
            }

         }

         @Override
         public void onSurfaceDestroyed() {
            // Tells onActivityResult that the surface is gone, so it skips replaying after an
            // audio pick.
            RendererActivity.this.animationDone = true;
            RendererActivity.this.loadingDialog.dismiss();
         }

         @Override
         public void onSurfaceAvailable() {
            // When the surface comes back, the renderer is initialised again with the current
            // template, type, video size and watermark setting.
            RendererActivity.this.showProgressDialog();
            boolean hideWatermark = true;
            if (RendererActivity.this.getIntent().getBooleanExtra("showWatermark", true)) {
               hideWatermark = false;
            }

            RendererActivity.this.textureView.initRenderer(RendererActivity.this.templateId, RendererActivity.this.animationType, RendererActivity.this.videoWidth, RendererActivity.this.videoHeight, hideWatermark);
         }

         @Override
         public void onAnimationStart() {
            // The UI work is posted, while the audio restart below runs on the calling thread.
            // While the activity is in the background, the animation is paused at once, the replay
            // button stays visible and the audio is not started.
            RendererActivity.this.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  RendererActivity.this.loadingDialog.dismiss();
                  RendererActivity.this.replayButton.setVisibility(View.GONE);
                  if (RendererActivity.this.inBackground) {
                     RendererActivity.this.textureView.setPaused(true);
                     RendererActivity.this.replayButton.setVisibility(View.VISIBLE);
                  }

               }
            });
            if (RendererActivity.this.mediaPlayer != null && !RendererActivity.this.inBackground) {
               RendererActivity.this.mediaPlayer.seekTo(0);
               RendererActivity.this.mediaPlayer.start();
            }

         }
      });
      this.textureView.setListener(new GLTextureView.MessageListener() {
         @Override
         public void onMessage(String message) {
            RendererActivity.this.showReportDialog(message);
         }
      });
      // The showWatermark extra defaults to true, so the watermark is hidden only when the caller
      // passes false.
      boolean hideWatermark;
      if (this.getIntent().getBooleanExtra("showWatermark", true)) {
         hideWatermark = false;
      } else {
         hideWatermark = true;
      }

      this.textureView.initRenderer(this.templateId, this.animationType, this.videoWidth, this.videoHeight, hideWatermark);
      // A non-opaque TextureView lets views behind it show through transparent pixels.
      this.textureView.setOpaque(false);
      this.textureView.setVisibility(View.VISIBLE);
      this.muteButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // A tap does nothing when there is no player. Otherwise the volume and icon flip, and
            // muted records the new state for players created later.
            if (RendererActivity.this.mediaPlayer != null) {
               if (RendererActivity.this.muted) {
                  RendererActivity.this.mediaPlayer.setVolume(1.0F, 1.0F);
                  RendererActivity.this.muteButton.setBackgroundResource(R.drawable.unmute);
                  RendererActivity.this.muted = false;
               } else {
                  RendererActivity.this.mediaPlayer.setVolume(0.0F, 0.0F);
                  RendererActivity.this.muteButton.setBackgroundResource(R.drawable.mute);
                  RendererActivity.this.muted = true;
               }
            }

         }
      });
   }

   private void showBetaDialog() {
      // The dialog is cancelable, so Back also dismisses it and triggers setupAnimationView
      // without storing the flag; only OK commits betaInstruction, synchronously, before
      // dismissing.
      final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setCancelable(true);
      dialog.setContentView(R.layout.beta_dialog);
      ((TextView)dialog.findViewById(R.id.header)).setText(this.getString(R.string.beta_title));
      TextView messageText = dialog.findViewById(R.id.txt_free);
      StringBuilder message = new StringBuilder();
      message.append(this.getString(R.string.beta_message));
      message.append("\n");
      message.append(this.getString(R.string.beta_message1));
      messageText.setText(message.toString());
      dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            SharedPreferences.Editor editor = RendererActivity.this.preferences.edit();
            editor.putBoolean("betaInstruction", true);
            editor.commit();
            dialog.dismiss();
         }
      });
      dialog.show();
      // The dismiss listener covers both OK and cancel, so the preview is set up whichever way the
      // dialog closes.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface dialogInterface) {
            RendererActivity.this.setupAnimationView();
         }
      });
   }

   private void showProgressDialog() {
      // Resets the message to plzwait and makes the shared dialog non-cancelable, overriding the
      // setCancelable(true) from onCreate.
      this.loadingDialog.setMessage(this.getResources().getString(R.string.plzwait));
      this.loadingDialog.setCancelable(false);
      this.loadingDialog.show();
   }

   private void sendReportEmail(String report) {
      // Builds an ACTION_SENDTO URI from the developer_mail string followed by an empty cc, an
      // encoded subject made of the app name plus a fixed suffix, and a body of the encoded
      // email_message, a raw blank-line separator and the encoded report.
      String mail = this.getResources().getString(R.string.developer_mail);
      StringBuilder builder = new StringBuilder();
      builder.append("?cc=&subject=");
      builder.append(Uri.encode(this.getResources().getString(R.string.app_name) + " V1.5 7"));
      String subject = builder.toString();
      builder = new StringBuilder();
      builder.append("&body=");
      String emailMessage = this.getResources().getString(R.string.email_message);
      builder.append(Uri.encode(emailMessage));
      builder.append("\n\n");
      builder.append(Uri.encode(report));
      String body = builder.toString();
      Intent intent = new Intent(Intent.ACTION_SENDTO);
      StringBuilder uri = new StringBuilder();
      uri.append(mail);
      uri.append(subject);
      uri.append(body);
      intent.setData(Uri.parse(uri.toString()));

      try {
         // Request 478 makes onActivityResult finish the activity once the mail app returns. If no
         // app can take the intent, a toast is shown and the activity finishes at once.
         this.startActivityForResult(intent, 478);
      } catch (Exception e) {
         Toast.makeText(this, this.getResources().getString(R.string.email_error), Toast.LENGTH_SHORT).show();
         this.finish();
      }

   }

   private void showReportDialog(final String report) {
      // The dialog is non-cancelable, so its report button, which leads to the email, is the only
      // way out. Any exception while building or showing it is only printed.
      try {
         final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog);
         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         dialog.setCancelable(false);
         dialog.setContentView(R.layout.report_dialog);
         dialog.findViewById(R.id.btn_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               dialog.dismiss();
               RendererActivity.this.sendReportEmail(report);
            }
         });
         dialog.show();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Exports the current animation and audio to an MP4 under DCIM through CodecTester behind a
    * non-cancelable progress dialog, then opens ShareImageActivity or reports the failure.
    */
   public class SaveVideoTask extends AsyncTask<String, Void, Boolean> {
      private Context context;
      private int resourceId;
      private int templateId;
      private int videoWidth;
      private int videoHeight;
      /**
       * rel_save_video passes the same values here as for videoWidth and videoHeight.
       */
      private int previewWidth;
      private int previewHeight;
      /**
       * Set in doInBackground and read in onPostExecute to scan, share or delete the file.
       */
      private String videoPath;
      private ProgressDialog progressDialog;

      public SaveVideoTask(Context context, int resourceId, int templateId, int videoWidth, int videoHeight, int previewWidth, int previewHeight) {
         this.context = context;
         this.resourceId = resourceId;
         this.templateId = templateId;
         this.videoWidth = videoWidth;
         this.videoHeight = videoHeight;
         this.previewWidth = previewWidth;
         this.previewHeight = previewHeight;
      }

      @Override
      protected Boolean doInBackground(String... params) {
         // Creates the output file and hands every setting to codec.configure. true means
         // configure returned, and any Throwable gives false.
         CodecTester codec = new CodecTester();

         try {
            File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File dir = new File(dcimDir, "/Invitation Card Maker");
            // A failed mkdirs is only logged; createNewFile then throws and the task reports
            // failure.
            if (!dir.exists() && !dir.mkdirs()) {
               Log.d("", "Can't create directory to save image.");
            }

            StringBuilder builder = new StringBuilder();
            builder.append("Video_");
            builder.append(System.currentTimeMillis());
            builder.append(".mp4");
            String fileName = builder.toString();
            builder = new StringBuilder();
            builder.append(dir.getPath());
            builder.append(File.separator);
            builder.append(fileName);
            this.videoPath = builder.toString();
            File videoFile = new File(this.videoPath);
            if (!videoFile.exists()) {
               videoFile.createNewFile();
            }

            // audioPath, animationType and the watermark extra are read from the activity when the
            // task runs, not when it is constructed.
            boolean showWatermark = RendererActivity.this.getIntent().getBooleanExtra("showWatermark", true);
            codec.configure(RendererActivity.this.audioPath, this.resourceId, this.context, this.videoWidth, this.videoHeight, this.previewWidth, this.previewHeight, this.templateId, this.videoPath, RendererActivity.this.animationType, !showWatermark);
            return true;
         } catch (Throwable e) {
            e.printStackTrace();
            return false;
         }
      }

      @Override
      protected void onPreExecute() {
         // Built on the UI thread before doInBackground, and dismissed in onPostExecute in both
         // outcomes.
         this.progressDialog = new ProgressDialog(this.context);
         this.progressDialog.setMessage(this.context.getResources().getString(R.string.saving_video_));
         this.progressDialog.setCancelable(false);
         this.progressDialog.show();
      }

      @Override
      protected void onPostExecute(Boolean success) {
         // On success the file is broadcast to the media scanner so galleries list it, then
         // ShareImageActivity opens with the path as uri, fromEditor true and forImages false. On
         // failure any partial file is deleted and save_err is shown.
         this.progressDialog.dismiss();
         if (success) {
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(this.videoPath)));
            RendererActivity.this.sendBroadcast(scanIntent);
            Intent shareIntent = new Intent(RendererActivity.this, ShareImageActivity.class);
            shareIntent.putExtra("uri", this.videoPath);
            shareIntent.putExtra("fromEditor", true);
            shareIntent.putExtra("forImages", false);
            RendererActivity.this.startActivity(shareIntent);
         } else {
            File videoFile = new File(this.videoPath);
            if (videoFile.exists()) {
               videoFile.delete();
            }

            Toast.makeText(this.context, RendererActivity.this.getResources().getString(R.string.save_err), Toast.LENGTH_SHORT).show();
         }

      }
   }
}
