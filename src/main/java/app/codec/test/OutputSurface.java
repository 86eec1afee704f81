package app.codec.test;

/**
 * Parameter type of CodecTester.transcode, which is always passed null: the encoder draws into
 * InputSurface and reads nothing back.
 */
public class OutputSurface {
}
