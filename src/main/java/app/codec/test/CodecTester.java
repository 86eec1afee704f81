/*
 * Renders animated frames through an InputSurface into an H.264 (video/avc) encoder, encodes an
 * audio track to AAC, and muxes both into an MP4 file at outputPath. configure stores the paths,
 * sizes and settings, turns both streams on, then runs runTest on a separate thread and blocks
 * until it ends, rethrowing any error. runTest finds encoders, builds the extractors and codecs,
 * and picks one of two loops. transcode decodes the raw resource's audio track and re-encodes it.
 * reencodeAudio first decodes the file at inputPath into a temporary PCM file and then loops that
 * PCM through a new AAC encoder. Both loops wait until every enabled stream's output format is
 * known, add the tracks, and start the muxer once. The encoding parameters are static fields that
 * loadSettings overwrites, so all instances share them.
 */
package app.codec.test;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import testing.asserts.TestAssertions;
import com.torrolin.invitationcardmaker.main.AppUtils;
import com.torrolin.invitationcardmaker.texture.TemplateSystemNative;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicReference;

public class CodecTester {
	private static final String TAG = "a";
	/**
	 * Destination of the MP4 opened by createMuxer; it is set in configure before the run starts.
	 */
	private String outputPath;
	private int templateId;
	private int videoWidth, videoHeight;
	/**
	 * Defaults to 1 but is always replaced by setEncodingParams, and the value is passed on to the
	 * InputSurface constructor.
	 */
	private int animationType = 1;
	private int rawResourceId;
	private Context context;
	/**
	 * Timeout, in microseconds, for the dequeue calls in transcode and for the video drain in
	 * reencodeAudio. It is static, so the value loadSettings writes applies to every instance.
	 */
	private static int timeoutUs = 240;

	static {
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	}
	// parameters for the video encoder

	private static int videoBitrate = 2024;
	/**
	 * Sets both the frame count (frameRate * durationSeconds, so 15 fps for 10 s gives 150 frames)
	 * and the per-frame spacing in frameTimeNs; a value of zero would make frameTimeNs divide by
	 * zero.
	 */
	private static int frameRate = 15;
	/**
	 * Passed unchanged as KEY_I_FRAME_INTERVAL in the video encoder format.
	 */
	private static int iFrameInterval = 0;
	/**
	 * Starts at 10 seconds and is replaced by inputSurface.getDuration() when video is on. It
	 * bounds the frame count and, in reencodeAudio, the last audio stamp that gets written.
	 */
	private float durationSeconds = 5 * 2;
	/**
	 * Stays at -1 until setVideoSize runs; these are the dimensions given to the video encoder
	 * format.
	 */
	private int width = -1;
	private int height = -1;

	/**
	 * Set only by enableVideo and enableAudio, which configure always calls, so both streams are
	 * normally on.
	 */
	private boolean hasVideo;
	private boolean hasAudio;
	/**
	 * A null value sends runTest to transcode (audio from the raw resource); any other value sends
	 * it to reencodeAudio, which decodes this path.
	 */
	private String inputPath;
	private boolean hideWatermark;
	// parameters for the audio encoder
	private static int channelCount = 1;
	/**
	 * Used only by transcode, together with sampleRate and channelCount, when it builds the HE-AAC
	 * encoder format.
	 */
	private static int audioBitrate = 1024;
	/**
	 * Used by transcode both in the encoder format and as the divisor for audio timestamps, so a
	 * value of zero would fail there with a division by zero.
	 */
	private static int sampleRate = 1100;

		
	/**
	 * The raw resource opened here is read by openResourceExtractor, once for the video extractor
	 * and once for the audio extractor.
	 */
	private void setRawResourceId(int id) {
		rawResourceId = id;
	}
	
	/**
	 * Renders the frames into the video encoder and muxes them together with the audio
	 * into the output file.
	 */
	private void runTest() throws Exception {
		String videoCodecName = "video/avc";
		// When no encoder supports either MIME type, the method returns without creating the
		// output file and without throwing.
		MediaCodecInfo videoCodecInfo = findEncoder(videoCodecName);
		if (videoCodecInfo == null) {
			return;
		}
		String audioCodecName = "audio/mp4a-latm";
		MediaCodecInfo audioCodecInfo = findEncoder(audioCodecName);
		if (audioCodecInfo == null) {
			return;
		}
		// Every resource starts as null so that the finally block releases only those that were
		// actually created before a failure.
		MediaExtractor videoExtractor = null;
		MediaExtractor audioExtractor = null;
		MediaCodec videoEncoder = null;
		MediaCodec audioEncoder = null;
		MediaCodec audioDecoder = null;
		MediaMuxer muxer = null;
		InputSurface inputSurface = null;
		Exception exception = null;
		// Becomes true only after the chosen loop has returned normally; the finally block uses it
		// to decide whether a release error should be thrown.
		boolean completed = false;
		try {
			if (hasVideo) {
				videoExtractor = openResourceExtractor();
				// Selects the first video track of the resource; the returned index is not checked
				// here.
				selectVideoTrack(videoExtractor);
				MediaFormat videoFormat;
				videoFormat = MediaFormat.createVideoFormat(videoCodecName, width, height);
				// COLOR_FormatSurface makes the encoder take its input from a Surface instead of
				// from byte buffers, which is what createEncoderWithSurface relies on.
				videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
						MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
				videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
				videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
				videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
				// Serves as an out-parameter, because createEncoderWithSurface returns the codec
				// and hands the Surface back through this reference.
				AtomicReference<Surface> surfaceReference = new AtomicReference<Surface>();
				videoEncoder = createEncoderWithSurface(videoCodecInfo, videoFormat, surfaceReference);
				inputSurface = new InputSurface(surfaceReference.get(), context, videoWidth, videoHeight, width, height, templateId, animationType,hideWatermark);
				// This must run before the loops, because they compute frameCount from
				// durationSeconds.
				durationSeconds = inputSurface.getDuration();
			}
			if (hasAudio) {
				audioExtractor = openResourceExtractor();
				// The audio extractor opens a separate copy of the same resource, so its read
				// position does not depend on the video extractor.
				int audioTrack = selectAudioTrack(audioExtractor);
				TestAssertions.assertTrue("missing audio track in test video", audioTrack != -1);
				MediaFormat inputFormat = audioExtractor.getTrackFormat(audioTrack);

				MediaFormat format = MediaFormat.createAudioFormat(audioCodecName, sampleRate, channelCount);
				format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
				// The HE profile applies only to this encoder, which transcode uses; reencodeAudio
				// builds its own LC encoder.
				format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE);
				audioEncoder = createEncoder(audioCodecInfo, format);
				// The decoder is configured from the track's own format, so its output is raw PCM
				// buffers that transcode copies into the encoder.
				audioDecoder = createDecoder(inputFormat);
			}
			// The muxer is created after the codecs, so a codec setup failure leaves no output
			// file open.
			muxer = createMuxer();
			if (inputPath == null) {
				transcode(videoExtractor, audioExtractor, null, videoEncoder, audioDecoder, audioEncoder, muxer, inputSurface, null);
			} else {
				// In this branch the audio extractor, decoder and encoder built above stay unused
				// and are released by the finally block.
				reencodeAudio(videoEncoder, muxer, inputSurface);
			}
			completed = true;
		} finally {
			// Each release sits in its own try, so a failure in one still lets every later
			// resource be released; only the first such exception is kept.
			if (videoExtractor != null) {
				try {
					videoExtractor.release();
				} catch (Exception e) {
					Log.e(TAG, "error while releasing videoExtractor", e);
					if (exception == null) {
						exception = e;
					}
				}
			}
			if (audioExtractor != null) {
				try {
					audioExtractor.release();
				} catch (Exception e) {
					Log.e(TAG, "error while releasing audioExtractor", e);
					if (exception == null) {
						exception = e;
					}
				}
			}
			if (videoEncoder != null) {
				try {
					// Each codec is stopped before it is released, and the muxer below is stopped
					// before release so that it finishes the MP4.
					videoEncoder.stop();
					videoEncoder.release();
				} catch (Exception e) {
					Log.e(TAG, "error while releasing videoEncoder", e);
					if (exception == null) {
						exception = e;
					}
				}
			}
			if (audioDecoder != null) {
				try {
					audioDecoder.stop();
					audioDecoder.release();
				} catch (Exception e) {
					Log.e(TAG, "error while releasing audioDecoder", e);
					if (exception == null) {
						exception = e;
					}
				}
			}
			if (audioEncoder != null) {
				try {
					audioEncoder.stop();
					audioEncoder.release();
				} catch (Exception e) {
					Log.e(TAG, "error while releasing audioEncoder", e);
					if (exception == null) {
						exception = e;
					}
				}
			}
			if (muxer != null) {
				try {
					muxer.stop();
					muxer.release();
				} catch (Exception e) {
					Log.e(TAG, "error while releasing muxer", e);
					if (exception == null) {
						exception = e;
					}
				}
			}
			if (inputSurface != null) {
				try {
					inputSurface.release();
				} catch (Exception e) {
					Log.e(TAG, "error while releasing inputSurface", e);
					if (exception == null) {
						exception = e;
					}
				}
			}
			// a release failure is only reported when the work itself succeeded
			if (completed && exception != null) {
				// When the work itself threw, this line is skipped and the original exception
				// propagates, while release errors are only logged.
				throw exception;
			}
		}
	}

	private void enableAudio() {
		hasAudio = true;
	}

	private void enableVideo() {
		hasVideo = true;
	}
	
	/**
	 * MPEG-4 container at outputPath; the MediaMuxer constructor throws IOException when the path
	 * cannot be opened for writing.
	 */
	private MediaMuxer createMuxer() throws IOException {
		return new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4); 
	}


	
	/**
	 * The track kind is decided only by the MIME prefix, for example "video/avc" matches and
	 * "audio/mp4a-latm" does not.
	 */
	private static boolean isVideoFormat(MediaFormat format) {
		return getMimeType(format).startsWith("video/");
	}

	/**
	 * The order of calls matters: loadSettings stores the Context that openResourceExtractor and
	 * InputSurface need later, and the size and parameters have to be in place before runInThread
	 * starts runTest. The caller is blocked until the whole encode finishes. Any error from the
	 * run is rethrown unchecked, so true is returned only after success.
	 */
	public boolean configure(String file, int id, Context ctx, int videoWidth, int videoHeight, int width, int height, int templateId, String output, int animationType,boolean hideWatermark) {
		inputPath = file;
		outputPath = output;
		this.hideWatermark = hideWatermark;
		setVideoSize(width, height);
		loadSettings(ctx);
		setRawResourceId(id);
      	setEncodingParams(templateId, videoWidth, videoHeight, animationType);
        
        enableAudio();
        enableVideo();
        CodecTestRunner.runInThread(this);
        return true;
	}

	/**
	 * Selects the first track whose MIME type starts with "video/" and returns its index, or -1
	 * when no track matches.
	 */
	private int selectVideoTrack(MediaExtractor extractor) {
		int numTracks = extractor.getTrackCount();
		for (int i = 0; i < numTracks; i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			if (isVideoFormat(format)) {
				extractor.selectTrack(i);
				return i;
			}
		}
		return -1;
	}

	private static String getMimeType(MediaFormat format) {
		return format.getString(MediaFormat.KEY_MIME);
	}
	
	/**
	 * Stores the encoder frame size; values that are not multiples of 16 are still used unchanged.
	 */
	private void setVideoSize(int width, int height) {
		if (width % 16 != 0 || height % 16 != 0) {
			// sizes that are not multiples of 16 are accepted as given
		}
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Stores the values that runTest later passes to the InputSurface constructor; videoWidth and
	 * videoHeight are separate from the encoder's width and height.
	 */
	private void setEncodingParams(int templateId, int videoWidth, int videoHeight, int animationType) {
		this.templateId = templateId;
		this.videoHeight = videoHeight;
		this.videoWidth = videoWidth;   
		this.animationType = animationType;
	};
	
    /**
     * Stores the Context used for resource access and replaces seven static encoding fields, which
     * changes them for every instance.
     */
    private void loadSettings(Context ctx) {
    	context = ctx;
    	// The first seven entries of the returned array are copied in order into the static
    	// fields; an array shorter than seven throws ArrayIndexOutOfBoundsException.
    	int[] settings = TemplateSystemNative.a(ctx);
   		timeoutUs= settings[0];
   		videoBitrate= settings[1];
   		frameRate= settings[2];
   		iFrameInterval= settings[3];
   		channelCount= settings[4];
   		audioBitrate= settings[5];
   		sampleRate= settings[6];
    }
    
	/**
	 * Each call creates a new extractor over the raw resource, which gives the video and audio
	 * sides independent read positions.
	 */
	private MediaExtractor openResourceExtractor() throws IOException {
		AssetFileDescriptor afd = context.getResources().openRawResourceFd(rawResourceId);
		MediaExtractor extractor = new MediaExtractor();
		extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// The extractor keeps its own copy of the descriptor, so ours can be closed here.
		afd.close();
		return extractor;
	}
	
	/**
	 * The order of calls is required by MediaCodec: createInputSurface is valid only between
	 * configure and start. A checked exception from creation or configuration is rethrown
	 * unchecked.
	 */
	private MediaCodec createEncoderWithSurface(MediaCodecInfo codecInfo, MediaFormat videoFormat, AtomicReference<Surface> surfaceReference) {
		MediaCodec encoder = null;
		try {
			encoder = MediaCodec.createByCodecName(codecInfo.getName());
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
		
		try {
			encoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
		
		Surface surface =encoder.createInputSurface();
		surfaceReference.set(surface);
		encoder.start();
		
		return encoder;
	}
	/**
	 * The decoder is found by the track's MIME type and configured with no output surface, so
	 * decoded PCM arrives in byte buffers.
	 */
	private MediaCodec createDecoder(MediaFormat format) {
		MediaCodec decoder = null;
		try {
			decoder = MediaCodec.createDecoderByType(getMimeType(format));
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
		decoder.configure(format, null, null, 0);
		decoder.start(); 
		return decoder;
	}
	
	/**
	 * The encoder is created by the exact codec name that findEncoder returned, then configured
	 * for encoding and started.
	 */
	private MediaCodec createEncoder(MediaCodecInfo codecInfo, MediaFormat format) {
		MediaCodec encoder = null;
		try {
			encoder = MediaCodec.createByCodecName(codecInfo.getName());
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
		encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		encoder.start(); 
		return encoder;
	}
	
 	
	/**
	 * Selects the first track whose MIME type starts with "audio/" and returns its index, or -1
	 * when there is none; runTest asserts that the index is not -1.
	 */
	private int selectAudioTrack(MediaExtractor extractor) {
		int numTracks = extractor.getTrackCount();
		for (int i = 0; i < numTracks; i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			if (isAudioFormat(format)) {
				extractor.selectTrack(i);
				MediaFormat rFormat = extractor.getTrackFormat(i);
				int audioChannels = rFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				int audioSampleRate = rFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns nanoseconds. The long literal keeps the multiplication from overflowing int; for
	 * example, frame 1 at 15 fps gives 1000000000 / 15 = 66666666 ns.
	 */
	private static long frameTimeNs(int frameNumber) {
		return frameNumber * 1000000000L / frameRate; 
	}
	
  	
	/**
	 * Each pass of the outer loop renders at most one frame, queues at most one compressed audio
	 * sample into the decoder, moves at most one decoded buffer into the encoder, and writes at
	 * most one video buffer and one audio buffer to the muxer.
	 */
	private void transcode(MediaExtractor videoExtractor, MediaExtractor audioExtractor, MediaCodec videoDecoder, MediaCodec videoEncoder, MediaCodec audioDecoder, MediaCodec audioEncoder, MediaMuxer muxer, InputSurface input, OutputSurface outputSurface) {	
		// Truncated to int: 15 fps times 10.0 seconds gives 150 rendered frames.
		int frameCount = (int) (frameRate *  durationSeconds);
		ByteBuffer[] videoOutputBuffers = null;
		ByteBuffer[] audioEncoderOutputBuffers = null;
		ByteBuffer[] audioDecoderInputBuffers = null;
		ByteBuffer[] audioDecoderOutputBuffers = null;
		ByteBuffer[] audioEncoderInputBuffers = null;
		
		MediaCodec.BufferInfo videoBufferInfo = null;
		MediaCodec.BufferInfo audioDecoderBufferInfo = null;
		MediaCodec.BufferInfo audioEncoderBufferInfo = null;
		if (hasVideo) {
			videoOutputBuffers = videoEncoder.getOutputBuffers();
			videoBufferInfo = new MediaCodec.BufferInfo();
		}
		if (hasAudio) {
			audioDecoderInputBuffers = audioDecoder.getInputBuffers(); 
			audioDecoderOutputBuffers = audioDecoder.getOutputBuffers();
			audioEncoderInputBuffers = audioEncoder.getInputBuffers();
			audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
			audioDecoderBufferInfo = new MediaCodec.BufferInfo();
			audioEncoderBufferInfo = new MediaCodec.BufferInfo();
		}

        // The running audio output stamp, in microseconds, that replaces each encoded audio
        // buffer's own stamp before it is written.
        long timebuffer = 0;
        long lastAudioPresentationTime = 0;
        long lastVideoPresentationTime = 0;
		
		// Holds the index of a decoded buffer that is waiting for a free encoder input buffer, and
		// -1 when no buffer is held; only one is held at a time.
		int audioOutputBufIndex = -1;
		boolean outputAudioDone = false;
		boolean outputVideoDone = false;
		boolean inputAacEos = false;
		boolean audioDecoderDone = false;
		long audioTimeStampOut = 0;
		int cvrAudioTrackIndex = -1;
		int videoTrackIndex = -1;
		int encoderFrameCount = 0;
		boolean doVideoPass = hasVideo;
		boolean doAudioPass = hasAudio;
		MediaFormat videoOutputFormat = null;
		MediaFormat audioOutputFormat = null;
		boolean muxerStarted = false;
		long presentationTimeUs = 0;
		// The loop ends only when every enabled stream has reached output end; audio ends here
		// only when it is cut at the video's length.
		while ((hasVideo && !outputVideoDone) || (hasAudio && !outputAudioDone)) {
			if (encoderFrameCount < frameCount) {
				encoderFrameCount++;
				// Holds the nanosecond value from frameTimeNs at this point, and the audio step
				// below later overwrites it with a decoder stamp in microseconds.
				presentationTimeUs = frameTimeNs(encoderFrameCount);
				// drawFrame receives the frame time in seconds; for example, frame 30 at 15 fps is
				// 2.0.
				input.drawFrame((float) encoderFrameCount / (float) frameRate);
				input.setPresentationTime(presentationTimeUs);
				input.swapBuffers();
				if (encoderFrameCount >= frameCount) {
					// End of stream is signalled right after the last frame, so the encoder can
					// later emit its END_OF_STREAM output buffer, which sets outputVideoDone.
					videoEncoder.signalEndOfInputStream();
				}
			}
			
			 
			// This loop feeds the decoder only while the audio format is still unknown or the
			// muxer has already started, so no audio moves forward during the wait for the video
			// format. The break at the end limits it to one sample per pass.
			while (doAudioPass && !inputAacEos && (audioOutputFormat == null || muxerStarted)) {
					int inBufferAacIndex = audioDecoder.dequeueInputBuffer(timeoutUs);
					if (inBufferAacIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						break;
					} else {
						ByteBuffer aacBuffer = audioDecoderInputBuffers[inBufferAacIndex];
						int sampleSize = audioExtractor.readSampleData(aacBuffer, 0);
	                    long presentationTime = audioExtractor.getSampleTime();
	                    // A negative size means no sample is available at the current position, so
	                    // the extractor seeks back to the start and reads again.
	                    if (sampleSize < 0) {
	                       audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
	                       sampleSize = audioExtractor.readSampleData(aacBuffer, 0);
	                       presentationTime = audioExtractor.getSampleTime();
	                    }
						if (sampleSize < 0) {
							audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
							continue;
						}
                        if (sampleSize >= 0) {
                           	Log.d(TAG, "presentation "+presentationTime+" Calculated Presentation Time "+lastAudioPresentationTime);
	    					// The stamp given to the decoder does not reach the file, because
	    					// encoder input is stamped from audioTimeStampOut and muxed output
	    					// from timebuffer.
	    					audioDecoder.queueInputBuffer(inBufferAacIndex, 0, sampleSize,lastAudioPresentationTime, 0);
						}
						inputAacEos = !audioExtractor.advance();
						if (inputAacEos) {
							// loop the audio from the start
							audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
							inputAacEos = false;
						}
						break; 
					} 
			}
			
			 
			// A new decoded buffer is pulled only when none is held. Codec-config buffers are
			// released at once, and a format change is read and then ignored.
			while (doAudioPass && !audioDecoderDone && audioOutputBufIndex == -1 && (audioOutputFormat == null || muxerStarted)) {
					int outputBufIndex = audioDecoder.dequeueOutputBuffer(audioDecoderBufferInfo, timeoutUs);
					if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						break; 
					} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						audioDecoderOutputBuffers = audioDecoder.getOutputBuffers();
						break;
				    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				    	audioDecoder.getOutputFormat();
				    	break;
				    } else {
				    	ByteBuffer outBuffer = audioDecoderOutputBuffers[outputBufIndex];
				    	if ((audioDecoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				    		audioDecoder.releaseOutputBuffer(outputBufIndex, false);
				    		break;
	    				}
				    	audioOutputBufIndex = outputBufIndex;
				    	break;
				    }
			} 
			if (doAudioPass && audioOutputBufIndex != -1) {
					// When the encoder has no free input buffer, the decoded buffer stays held and
					// the copy is tried again on the next pass.
					int inBufferAudioIndex = audioEncoder.dequeueInputBuffer(timeoutUs);
					if (inBufferAudioIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
						ByteBuffer audioBuffer = audioEncoderInputBuffers[inBufferAudioIndex];
						 
						int chunkSize = audioDecoderBufferInfo.size;
						 presentationTimeUs =  audioDecoderBufferInfo.presentationTimeUs; 
						if (chunkSize >= 0) {
							// duplicate() gives the copy its own position and limit, so the offset
							// and size can be applied without changing the codec's own buffer.
							ByteBuffer dataBuffer = audioDecoderOutputBuffers[audioOutputBufIndex].duplicate();
							dataBuffer.position(audioDecoderBufferInfo.offset); 
							dataBuffer.limit(audioDecoderBufferInfo.offset + chunkSize);
							audioBuffer.position(0);
							audioBuffer.put(dataBuffer);  
							// chunkSize / 2 counts 16-bit values across all channels; for example,
							// 4096 bytes give 2048, which at 44100 Hz advances the stamp by 2048 *
							// 1000000 / 44100 = 46439 µs.
							int sampleCount = chunkSize / 2;
							// the encoder timestamps advance by the number of 16-bit samples queued
							long nextTimeStampOut = audioTimeStampOut + sampleCount * 1000000L / sampleRate;
							audioEncoder.queueInputBuffer(inBufferAudioIndex, 0, chunkSize,  audioTimeStampOut, 0);
							audioTimeStampOut = nextTimeStampOut;
						}  
						 
	    				// The decoded buffer goes back to the decoder only after its bytes have
	    				// been copied, and clearing the index allows the next pull.
	    				audioDecoder.releaseOutputBuffer(audioOutputBufIndex, false);
						audioOutputBufIndex = -1;							
						if ((audioDecoderBufferInfo.flags 
								& MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							audioDecoderDone = true;
						}
					} 
			} 
			
			// Output is drained only while the format is still unknown or the muxer has started.
			// After INFO_OUTPUT_FORMAT_CHANGED the loop stops pulling until the muxer block at the
			// end of the pass adds the track.
			while (doVideoPass && !outputVideoDone && (videoOutputFormat == null || muxerStarted)) {
					int outputBufIndex = videoEncoder.dequeueOutputBuffer(videoBufferInfo, timeoutUs);
					if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						break; 
					} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						videoOutputBuffers = videoEncoder.getOutputBuffers();
						break;
				    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				    	if (videoTrackIndex >= 0) {
				    		TestAssertions.fail("video encoder changed its output format again?");
		    			}
				    	videoOutputFormat = videoEncoder.getOutputFormat();
				    	break; 
				    } else {
				    	 TestAssertions.assertTrue("should have added track before processing output", muxerStarted);
						ByteBuffer outBuffer = videoOutputBuffers[outputBufIndex];
						// Codec-config buffers are released without being written, because the
						// muxer takes that data from the output format given to addTrack.
						if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
							videoEncoder.releaseOutputBuffer(outputBufIndex, false);
							break;
						} else { 
					    	// Keeps the largest video stamp seen so far; the audio drain compares
					    	// against it once the video has ended.
					    	if (lastVideoPresentationTime < videoBufferInfo.presentationTimeUs) {
					    		lastVideoPresentationTime = videoBufferInfo.presentationTimeUs;
					    	}
							if (videoBufferInfo.size != 0) {
								muxer.writeSampleData(videoTrackIndex, outBuffer, videoBufferInfo);
							}
							if ((videoBufferInfo.flags  & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)  {
								outputVideoDone = true;
							} 
							videoEncoder.releaseOutputBuffer(outputBufIndex, false);
							break; 
						} 
				    }
			}		
			// Works like the video drain, but every written buffer gets its stamp from timebuffer
			// instead of from the encoder's own stamp.
			while (doAudioPass && !outputAudioDone && (audioOutputFormat == null || muxerStarted)) {
					int outputBufIndex = audioEncoder.dequeueOutputBuffer(audioEncoderBufferInfo, timeoutUs);
					if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						break; 
					} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
						break;
				    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				    	if (cvrAudioTrackIndex >= 0) {
				    		TestAssertions.fail("audio encoder changed its output format again?");
		    			}
						audioOutputFormat = audioEncoder.getOutputFormat(); 
				    	break; 
				    } else {
				    	 TestAssertions.assertTrue("should have added track before processing output", muxerStarted);
						ByteBuffer outBuffer = audioEncoderOutputBuffers[outputBufIndex];
						if ((audioEncoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
							audioEncoder.releaseOutputBuffer(outputBufIndex, false);
							break;
						} else { 
					    	long presentation = audioEncoderBufferInfo.presentationTimeUs;
						 
							if (audioEncoderBufferInfo.size != 0) {
								// each AAC frame holds 2048 samples
								long samplerate = sampleRate;
								// 2048 * 1000000 is 2048000000, which still fits in an int before
								// it is divided by the long sample rate; at 44100 Hz the result is
								// 46439.
								long added = ((2048 * 1000000) / samplerate);
								long previousTimebuffer = timebuffer;
								timebuffer += added;
								 
								// Audio buffers get new stamps from timebuffer and are written
								// until the video has ended, then only while that stamp is at or
								// below the last video stamp. At 44100 Hz each buffer adds
								// 46439 µs, so with video ending at 10,000,000 µs the buffers
								// stamped 0 through 215 × 46439 are written.
								if (!outputVideoDone || previousTimebuffer <= lastVideoPresentationTime) {
									audioEncoderBufferInfo.presentationTimeUs = previousTimebuffer;
					    			
									muxer.writeSampleData(cvrAudioTrackIndex, outBuffer, audioEncoderBufferInfo);
								} else { 
									// the audio has reached the end of the video
									audioEncoderBufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
									outputAudioDone = true;
									// Setting inputAacEos stops the decoder feed loop, so no more
									// audio enters the chain after the cut.
									inputAacEos = true;
								}
							}
							
							if ((audioEncoderBufferInfo.flags  & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)  {
								outputAudioDone = true;
							}
							 
							audioEncoder.releaseOutputBuffer(outputBufIndex, false); 
							break; 
						} 
				    }
			}	
			// Tracks are added only once every enabled stream has reported its format, with video
			// added first. The muxer is started exactly once, because muxerStarted is never reset.
			if (!muxerStarted && (!hasAudio || audioOutputFormat != null) && (!hasVideo || videoOutputFormat != null)) {
				if (hasVideo) {
					Log.d(TAG, "muxer: adding video track.");
					videoTrackIndex = muxer.addTrack(videoOutputFormat);
				}
				if (hasAudio) {
					Log.d(TAG, "muxer: adding audio track.");
					cvrAudioTrackIndex = muxer.addTrack(audioOutputFormat);
				}
				Log.d(TAG, "muxer: starting");
				muxer.start();
				muxerStarted = true;
			}
		} 
		 
		if (hasAudio) {
			// Checks that no decoded buffer is still held when the loop ends.
			TestAssertions.assertEquals("no frame should be pending", -1, audioOutputBufIndex);
		}
	}
	/**
	 * The check uses only the MIME prefix, so any "audio/" type matches.
	 */
	private static boolean isAudioFormat(MediaFormat format) {
		return getMimeType(format).startsWith("audio/");
	}
	
	 
	/**
	 * Decodes the input file to PCM in a temporary file, then repeats that PCM into a new AAC
	 * encoder while rendering video. Failures are rethrown, so the run does not complete.
	 */
	private void reencodeAudio(MediaCodec videoEncoder, MediaMuxer muxer, InputSurface input) throws IOException {
		// Computed the same way as in transcode, for example 150 frames at 15 fps over 10 s.
		int frameCount = (int) (frameRate *  durationSeconds);
		ByteBuffer[] videoOutputBuffers = null;
		MediaCodec.BufferInfo videoBufferInfo = null;
		if (hasVideo) {
			videoOutputBuffers = videoEncoder.getOutputBuffers();
			videoBufferInfo = new MediaCodec.BufferInfo();
		} 
		
		// Both are declared outside the try so that the finally block can stop the encoder and
		// close the stream whether the encode succeeded or failed.
		FileInputStream infile = null;
		MediaCodec audioEncoder = null;
		// decode the input audio into a temporary PCM file
		try {
			String file = inputPath;
			String tempFolderPath = AppUtils.getAppFolder("Temp").getPath();
			File tempFolder = new  File(tempFolderPath);
			if (!tempFolder.exists()) {
				tempFolder.mkdirs();
			} 
			// The same temporary name is deleted and recreated empty on each run, and
			// decodeAudioToFile then fills it with PCM.
			File tmp = new File(tempFolderPath, "temp.cvr");
			if (tmp.exists()) {
				tmp.delete();
			}
			tmp.createNewFile();
			File decodeFile = tmp;
			// When the input has no audio track, audioInfo is null, and the first field read below
			// throws; the catch then rethrows that error.
			AudioInfo audioInfo = decodeAudioToFile(file, decodeFile.getPath());
			
			try {
				infile = new FileInputStream(decodeFile);
			} catch (FileNotFoundException e2) {
				throw e2;
			}
			byte[] massage = new byte[4096];
			// Each encoder input buffer receives at most these 4096 bytes per read from the PCM
			// file.
			byte[] inBuffer = new byte[4096];
			
	        // A running byte total that is never reset, so audio stamps keep rising each time the
	        // file is rewound.
	        long bytesReadFromFile = 0;
	        long presentationTimestamp = 0;
	        // Starting at -1 lets the first encoded buffer, stamped 0, pass the strictly-greater
	        // check before it is written.
	        long lastAudioPresentationTime = -1;
	        long lastVideoPresentationTime = 0;

			int sampleRate = (int) audioInfo.sampleRate;
			int bitsPerSample = 16;
			// 16 bits give 2 bytes per sample and channel; at 44100 Hz stereo this is 176400.
			double averageBytesPerSecond = sampleRate * audioInfo.channelCount * bitsPerSample / 8;
			int bitrate = (int) audioInfo.bitrate;
			int channelCount = audioInfo.channelCount;
			
			ByteBuffer[] audioEncoderInputBuffers;
			ByteBuffer[] audioEncoderOutputBuffers;
			// The encoder uses the LC profile with the decoded file's sample rate and channel
			// count. Its bitrate may be the 128000 fallback from decodeAudioToFile, and start is
			// called here because createAacEncoder only configures.
			audioEncoder = createAacEncoder(sampleRate, bitrate, channelCount);
			audioEncoder.start();
			audioEncoderInputBuffers = audioEncoder.getInputBuffers();
			audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
			MediaCodec.BufferInfo audioEncoderBufferInfo = new MediaCodec.BufferInfo();
			boolean outputDone;
			boolean inputAacEos = false;
			outputDone = false;
			boolean outputVideoDone = false;
			int videoTrackIndex = -1;
			int cvrAudioTrackIndex = -1;
			int encoderFrameCount = 0;
			boolean muxerStarted = false;
			MediaFormat videoOutputFormat = null;
			MediaFormat audioOutputFormat = null;
			
			
			// START ENCODING
			while ((hasVideo && !outputVideoDone) || (!outputDone) ) { 
				// Renders frames the same way transcode does and signals end of input after the
				// last frame.
				if (encoderFrameCount < frameCount) {
					encoderFrameCount++;
					long pts = frameTimeNs(encoderFrameCount);
					input.drawFrame((float) encoderFrameCount / (float) frameRate);
					input.setPresentationTime(pts);
					input.swapBuffers();
					if (encoderFrameCount >= frameCount) {
						videoEncoder.signalEndOfInputStream();
					}
				}  
				// Drains video exactly as transcode does and records the largest video stamp seen.
				while (hasVideo && !outputVideoDone && (videoOutputFormat == null || muxerStarted)) {
						int outputBufIndex = videoEncoder.dequeueOutputBuffer(videoBufferInfo, timeoutUs);
						if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
							break; 
						} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
							videoOutputBuffers = videoEncoder.getOutputBuffers();
							break;
					    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					    	if (videoTrackIndex >= 0) {
					    		TestAssertions.fail("video encoder changed its output format again?");
			    			}
					    	videoOutputFormat = videoEncoder.getOutputFormat();
					    	break; 
					    } else {
					    	 TestAssertions.assertTrue("should have added track before processing output", muxerStarted);
							ByteBuffer outBuffer = videoOutputBuffers[outputBufIndex];
							if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
								videoEncoder.releaseOutputBuffer(outputBufIndex, false);
								break;
							} else {
								if (lastVideoPresentationTime < videoBufferInfo.presentationTimeUs) {
									 lastVideoPresentationTime = videoBufferInfo.presentationTimeUs;
								} 
								if (videoBufferInfo.size != 0) {
									muxer.writeSampleData(videoTrackIndex, outBuffer, videoBufferInfo);
								}
								if ((videoBufferInfo.flags  & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)  {
									outputVideoDone = true;
								} 
								videoEncoder.releaseOutputBuffer(outputBufIndex, false);
								break; 
							} 
					    }
				} 
				// The inner loop continues after a data buffer, after INFO_OUTPUT_BUFFERS_CHANGED,
				// and after any other status, including INFO_TRY_AGAIN_LATER. It leaves on the
				// gate check, at the end of the PCM file, on a codec-config buffer (because its
				// continue sees the flag already false), or on a format change.
				boolean isAudioInputAvailable = true;
				while (isAudioInputAvailable) {
					isAudioInputAvailable = false;
					// && binds tighter than ||, so the loop stops when input is finished or when
					// the format is known but the muxer has not started yet.
					if (inputAacEos || audioOutputFormat != null && !muxerStarted) {
						break;
					}
					// This loop uses a fixed 10000 µs timeout instead of the static timeoutUs.
					final long kTimeoutUs = 10000;
					int audioInBufferIndex = audioEncoder.dequeueInputBuffer(kTimeoutUs);
					if (audioInBufferIndex >= 0) {
						ByteBuffer buffer = audioEncoderInputBuffers[audioInBufferIndex];
						buffer.clear();
						// After clear(), remaining() equals the buffer's capacity.
						int limit = buffer.remaining();
						if (limit != massage.length) {
		                    massage = new byte[limit];
						}
						int bytesRead = infile.read(inBuffer);
						if (bytesRead == -1) { // -1 implies EOS, rewind the file for the next pass
							// Rewinding the channel also moves the stream's read position, so the
							// next pass reads the PCM from its first byte and the audio repeats.
							// The dequeued buffer goes back to the encoder empty.
							FileChannel c = infile.getChannel();
		                    c.position(0);
							audioEncoder.queueInputBuffer(audioInBufferIndex, 0, 0, presentationTimestamp, 0);
							break;
						} else {
							buffer.put(inBuffer, 0, bytesRead);
							bytesReadFromFile += bytesRead;
							audioEncoder.queueInputBuffer(audioInBufferIndex, 0, bytesRead, presentationTimestamp, 0);
						}
					
						// Stamps come from the running byte total, which is not reset when the
						// file rewinds, so they keep rising across loops. At 44100 Hz stereo, 4096
						// bytes give 4096 * 1000000 / 176400 = 23219. The value is used as
						// microseconds.
						double presentationTimeUs = (double) bytesReadFromFile * 1000000.0 / averageBytesPerSecond;
						presentationTimestamp = (long) presentationTimeUs;
					} 
					 
					// One output dequeue follows each input attempt, so input and output move
					// forward together.
					int encoderStatus = audioEncoder.dequeueOutputBuffer(audioEncoderBufferInfo, kTimeoutUs);
					if (encoderStatus >= 0) {
						if ((audioEncoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
							// ignore this
							audioEncoder.releaseOutputBuffer(encoderStatus, false);
							continue;
						}
						// Data is written only after the audio track has been added; any non-empty
						// output seen before that is released without being written.
						if (!(audioEncoderBufferInfo.size != 0 && cvrAudioTrackIndex >= 0)) {
							// do not care about data
						} else {
							ByteBuffer outBuffer = audioEncoderOutputBuffers[encoderStatus];
							outBuffer.position(audioEncoderBufferInfo.offset);
							outBuffer.limit(audioEncoderBufferInfo.offset + audioEncoderBufferInfo.size); 
							long presentation = audioEncoderBufferInfo.presentationTimeUs;
							// The cut uses the video duration: at 10 s, the first encoded buffer
							// stamped at or above 10000000 µs ends the audio and stops the input.
							if (presentation < (durationSeconds * 1000000f)) {
								// Only strictly increasing stamps are written, so a repeated or
								// lower stamp is skipped rather than passed to the muxer.
								if (lastAudioPresentationTime < audioEncoderBufferInfo.presentationTimeUs) {
									muxer.writeSampleData(cvrAudioTrackIndex, outBuffer, audioEncoderBufferInfo);
									lastAudioPresentationTime = audioEncoderBufferInfo.presentationTimeUs;
								}
							} else {
								outputDone = true;
								inputAacEos = true;
							}
						}
						audioEncoder.releaseOutputBuffer(encoderStatus, false); 
						if ((audioEncoderBufferInfo.flags  & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)  {
							outputDone = true;
							inputAacEos = true;
						}
						isAudioInputAvailable = true;
					} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						if (cvrAudioTrackIndex >= 0) {
			                TestAssertions.fail("audio encoder changed its output format again?");
						}
						audioOutputFormat = audioEncoder.getOutputFormat(); 
					} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						audioEncoderOutputBuffers = audioEncoder.getOutputBuffers();
						isAudioInputAvailable = true;
					} else {
						isAudioInputAvailable = true;
					}
				}
				// Tracks are added and the muxer is started exactly as in transcode, once both
				// formats are known.
				if (!muxerStarted && (!hasAudio || audioOutputFormat != null) && (!hasVideo || videoOutputFormat != null)) {
					if (hasVideo) {
						videoTrackIndex = muxer.addTrack(videoOutputFormat);
					}
					if (hasAudio) {
						cvrAudioTrackIndex = muxer.addTrack(audioOutputFormat);
					}
					Log.d(TAG, "muxer: starting");
					muxer.start();
					muxerStarted = true;
				}
			}
		} catch (Exception e1) {
			// Checked exceptions are rethrown unchecked, and the finally block still runs first.
			throw sneakyThrow(e1);
		} finally {
			// The encoder and the PCM stream are let go whether the encode ended or failed.
			if (audioEncoder != null) {
				audioEncoder.stop();
				audioEncoder.release();
			}
			if (infile != null) {
				infile.close();
			}
		}
	}
	
	/**
	 * Returns a configured but not started encoder, so the caller must call start before it
	 * dequeues any buffers.
	 */
	private MediaCodec createAacEncoder(int sampleRate, int bitrate, int channels) throws IOException {
		MediaCodec encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
		MediaFormat audioFormat = new MediaFormat();

		audioFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
		audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
		audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
		audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
	    encoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		return encoder;
	}
	
	
	
	/**
	 * Filled by decodeAudioToFile: path names the PCM file, and the rates come from the input
	 * track or from fixed fallbacks.
	 */
	public static class AudioInfo {
		public String path;
		public long sampleRate;
		public long bitrate;
		public int channelCount;
	}
	//---DECODE TO FILE-----
	public AudioInfo decodeAudioToFile(String file, String tempFile) {
		try {
			AudioInfo audioInfo = null;
			audioInfo = new AudioInfo();
			long time1 = System.currentTimeMillis();
			MediaExtractor extractor = new MediaExtractor();
			extractor.setDataSource(file);
			int numTracks = extractor.getTrackCount();
			MediaFormat format = null;
			String mime = null;
			for (int i = 0; i < numTracks; ++i) {
				MediaFormat format2 = extractor.getTrackFormat(i);
				mime = format2.getString(MediaFormat.KEY_MIME);
				if (mime.startsWith("audio/")) {
					extractor.selectTrack(i);
					format = format2;
				}
			} 
			// With no audio track, the extractor is released before null is returned.
			if (format == null) {
				extractor.release();
				return null;
			}
			// Missing keys fall back to 2 channels and 44100 Hz. For the bitrate, KEY_BIT_RATE is
			// tried first, then "bit-rate", then 128000.
			try {
				audioInfo.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			} catch (Exception e1) {
				e1.printStackTrace();
				audioInfo.channelCount = 2; 
			}
			try {
				audioInfo.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			} catch (Exception e1) {
				e1.printStackTrace();
				audioInfo.sampleRate = 44100; 
			}
			try {
				audioInfo.bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
			} catch (Exception e1) {
				e1.printStackTrace();
				audioInfo.bitrate = -1; 
			}
			if (audioInfo.bitrate < 0) {
				try {
					audioInfo.bitrate = format.getInteger("bit-rate");
				} catch (Exception e1) {
					e1.printStackTrace();
					audioInfo.bitrate =  128000;  
				}
			} 

			audioInfo.path = tempFile;
			// Opening the stream truncates tempFile, so each decode starts from an empty file.
			FileOutputStream pcmOutputStream = new FileOutputStream(audioInfo.path);
			MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			codec.configure(format, null, null, 0);
			codec.start();
			ByteBuffer[] codecInputBuffers  = codec.getInputBuffers();
			ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
			
			long durationUs = format.getLong(MediaFormat.KEY_DURATION);
			
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			
			// This local value shadows the static timeoutUs and sets a 5000 µs wait for both
			// dequeues.
			final long timeoutUs = 5000;
			
			boolean sawInputEOS = false;
			boolean sawOutputEOS = false;
			try {
				// Compressed samples go in until the extractor runs out; then an empty buffer
				// flagged END_OF_STREAM is queued. Decoded chunks are appended as they come out,
				// and the loop ends at the output END_OF_STREAM.
				while (!sawOutputEOS) {
					if (!sawInputEOS) {
						int inputBufIndex = codec.dequeueInputBuffer(timeoutUs);
						
						if (inputBufIndex >= 0) {
							ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
							
							int sampleSize = extractor.readSampleData(dstBuf, 0);
							if (sampleSize < 0) {
								codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								sawInputEOS = true;
							} else {
								long presentationTimeUs = extractor.getSampleTime();
								
								codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
								extractor.advance();
							}
						}
					}  
					int res = codec.dequeueOutputBuffer(info, timeoutUs);
					if (res >= 0) {
						if (info.flags != 0) {
							if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
								codec.releaseOutputBuffer(res, false);
								continue;
							}
						}
						
						int outputBufIndex = res;
						ByteBuffer buf = codecOutputBuffers[outputBufIndex];
						 
						if (info.size != 0) {
							final byte[] chunk = new byte[info.size];
							// The offset and size select just the valid bytes, so only that region
							// is copied into the chunk written to the file.
							buf.position(info.offset);
							buf.limit(info.offset + info.size);
							buf.get(chunk);   
	    					pcmOutputStream.write(chunk);
						}
						
						codec.releaseOutputBuffer(outputBufIndex, false);
						
						if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							sawOutputEOS = true;
						}
					} else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						codecOutputBuffers = codec.getOutputBuffers();
					} else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						format = codec.getOutputFormat();
					}
				}
			} finally {
				// The stream, codec and extractor are closed or released even when decoding
				// throws.
				pcmOutputStream.close();
				codec.stop();
				codec.release();
				extractor.release();
			}
			return audioInfo;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
  
	/**
	 * Returns the first encoder, in MediaCodecList order, whose supported types match the MIME
	 * type ignoring case, or null when none does.
	 */
	private static MediaCodecInfo findEncoder(String codecMimeType) {
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder()) {
				continue;
			}
			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(codecMimeType)) {
					return codecInfo;
				}
			}
		}
		return null;
	}

	// rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At runtime the cast to T is erased and throws the original Throwable unchanged. The
		// RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler
		// accepts the statement, but the method never returns.
		throw (T) thrown;
	}
	
    /**
     * Runs one CodecTester's runTest on a thread named "codec test", keeps whatever it throws, and
     * hands it back to the thread that waited.
     */
    private static class CodecTestRunner implements Runnable {
        private CodecTester owner;
        private Throwable error;
        private CodecTestRunner(CodecTester owner) {
        	this.owner = owner;
        }

        public static void runInThread(CodecTester owner) {
        	CodecTestRunner runner = new CodecTestRunner(owner);
            Thread thread = new Thread(runner, "codec test");
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // If the waiting thread is interrupted, the InterruptedException is rethrown, and
                // the worker thread keeps running.
                throw sneakyThrow(e);
            }
            // Reading error after join is safe, because join makes the worker's write to the field
            // visible; the stored Throwable is rethrown as is.
            if (runner.error != null) {
                throw sneakyThrow(runner.error);
            }
        }

		@Override
		public void run() {
			try {
				owner.runTest();
			} catch (Throwable t) {
				error = t;
			}
		}
    }
}
