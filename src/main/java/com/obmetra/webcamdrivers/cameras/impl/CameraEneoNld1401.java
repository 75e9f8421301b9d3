/*
 * Drives one family of network cameras: JPEG snapshots or a stream for video, HTTP GET commands
 * for pan, tilt, zoom, focus, iris, presets and a relay, and microphone audio pushed over a raw
 * socket. getBitmap picks between the superclass stream path and snapshot polling, and drops the
 * stream for good after its first failed frame. Each PTZ key-down sends a move command and the
 * matching key-up sends a stop command. Audio state is shared across recordSocketPlay,
 * recordSocketStop and recordAudioDispose, which are meant to be called repeatedly, then to close
 * the socket, then to free the recorder.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.OutputStream;
import java.net.Socket;

public class CameraEneoNld1401 extends CameraStubRtsp {
    final static String TAG = CameraEneoNld1401.class.getSimpleName();
    
    public final static String CAMERA_ENEO_N_SERIES = "eneo NLD/NXC/NXD camera";
    
    final static int CAPABILITIES = 54045;
    
    final static String URL_PATH_IMAGE = "/snapshot/1/snapshot.jpg";

    /**
     * The %1$s slot is filled with getCamInstance(), so an instance value of 2 yields the path
     * /1/stream2; the provider comment asks the user for this stream number.
     */
    final static String URL_PATH_RTSP = "/1/stream%1$s";
    
    /**
     * Order sets the extra-button index: getExtraButtonLabel(0) is FOCUS_DECR and index 4 is
     * PATROL.
     */
    final static ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
            ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
            ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
            ExtraButtons.EXTRA_LABEL.IRIS_DECR,
            ExtraButtons.EXTRA_LABEL.IRIS_INCR,
            ExtraButtons.EXTRA_LABEL.PATROL,
    };
    
    /**
     * Starts true and is only ever set to false, so after one failed stream frame the object uses
     * snapshots until it is recreated.
     */
    boolean _bUseMjpeg = true;
    
    public CameraEneoNld1401(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    protected String getRtspUrl(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        String strUri = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());        
        return convertHttpUrlToRtsp(strUri, getUsername(), getPassword(), false, true);
    }

    /**
     * When the view is visible and streaming is still allowed, the frame comes from the
     * superclass. A null frame from an uninterrupted thread clears _bUseMjpeg and calls this
     * method again, which then takes the snapshot branch, so it recurses at most once. The
     * interrupt check keeps a cancelled request from being mistaken for a broken stream.
     */
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bm = null;
        
        if (bIsVisible && _bUseMjpeg) {
            bm = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
            if (bm == null && _bUseMjpeg && !Thread.currentThread().isInterrupted()) {
                _bUseMjpeg = false;
                bm = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
            }
        } else {
            lostFocus(); // stop rtsp stream if it's running.
            
            // The scale-down factor comes from the scale state and depends on visibility, so a
            // hidden view can fetch a smaller image.
            final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
            String strUri = m_strUrlRoot + URL_PATH_IMAGE;
            bm = WebCamUtils.loadWebCamBitmapManual(strUri, getUsername(), getPassword(), iScaleDown);
        }
        
        return bm;
    }
    
    @Override
    public boolean gotoPreset(int nPosition) {
        boolean output = false;

        String strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&preset=" + nPosition;
        // Success means only that some response body came back; its content is not checked. A null
        // result, from a failed request or the 15000 timeout, gives false.
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        
        if (strHtml != null) {
            output = true;
        } else {
            output = false;
        }
        return output;
    }
    
    @Override
    public boolean setPreset(int nPosition) {
        boolean output = false;

        String strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&presetsave=" + nPosition;
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        
        if (strHtml != null) {
            output = true;
        } else {
            output = false;
        }
        return output;
    }
    
    /**
     * Only the four listed directions map to a URL; any other value leaves strUrl null and returns
     * false without touching the down-command bookkeeping.
     */
    @Override
    public boolean panKeyDown(PanDirection pan) {
        boolean output = false;

        String strUrl = null; 
        switch (pan) {
        case Up:
            strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=up";
            break;
        case Down:
            strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=down";
            break;
        case Left:
            strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=left";
            break;
        case Right:
            strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=right";
            break;
        }
        
        if (strUrl != null) {
            // downCmdStart and downCmdEnd bracket the request, and downCmdEnd gets the outcome, so
            // the key-down state is always closed after it is opened, whether the request succeeds
            // or fails.
            downCmdStart();
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            
            if (strHtml != null) {
                output = true;
            } else {
                output = false;
            }
            downCmdEnd(output);
        }       
        return output;
    }

    @Override
    public boolean panKeyUp(PanDirection pan) {
        // upCmdStart(100) runs before the stop request. The same move=stop command ends motion in
        // every direction, so pan is ignored here.
        upCmdStart(100);
        
        boolean output = false;
        
        String strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&move=stop";
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        
        if (strHtml != null) {
            output = true;
        } else {
            output = false;
        }
        return output;
    }
    
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM direction) {
        boolean output = false;
        String strUrl = null;

        switch (direction) {
        case IN:
            strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&zoom=tele";
            break;
        case OUT:
            strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&zoom=wide";
            break;
        }

        if (strUrl != null) {
            downCmdStart();

            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

            if (strHtml != null) {
                output = true;
            } else {
                output = false;
            }
            downCmdEnd(output);
        }
        return output;
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM direction) {
        // A single zoom=stop ends both zoom directions.
        upCmdStart(100);

        boolean output = false;
        String strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&zoom=stop";
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

        if (strHtml != null) {
            output = true;
        } else {
            output = false;
        }
        return output;
    }

    @Override
    public boolean setRelay(int iNumber, boolean bClosed) {
        String strUrl = m_strUrlRoot + "/event/trigger.php?app=set&make_trigger=%1$d";
        strUrl = String.format(strUrl, (bClosed ? 1 : 0));
        
        String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

        if (strHtml != null) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
    }
    
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
        boolean output = false;

        String strUrl = null;
        
        switch (label) {
        case FOCUS_DECR:
            strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&focus=near";
            break;
        case FOCUS_INCR:
            strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&focus=far";
            break;
        case IRIS_DECR:
            strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&iris=close";
            break;
        case IRIS_INCR:
            strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&iris=open";
            break;
        case PATROL:
            strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&tour=1";
            break;
        }

        if (strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (strHtml != null) {
                output = true;
            } else {
                output = false;
            }
        }

        return output;
    }
    
    @Override
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label) {
        boolean output = false;

        String strUrl = null;
        
        switch (label) {
        case FOCUS_DECR:
            strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&focus=stop";
            break;
        case FOCUS_INCR:
            strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&focus=stop";
            break;
        case IRIS_DECR:
            strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&iris=stop";
            break;
        case IRIS_INCR:
            strUrl = m_strUrlRoot + "/ptz/control.php?ch=1&iris=stop";
            break;
        case PATROL:
            break;
        }

        if (strUrl != null) {
            String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            if (strHtml != null) {
                output = true;
            } else {
                output = false;
            }
        }

        return output;
    }
    
    /**
     * Recording state that persists between calls. The socket and stream live until
     * recordSocketStop; the AudioRecord and buffers live until recordAudioDispose.
     */
    Socket _recordSocket = null;
    OutputStream _recordOutputStream = null;
    AudioRecord _record = null;
    int _recMinSize;
    short _record_in_buf[];
    byte _record_out_buf[];
    NativeLib _recordNativeLib;
    
    final static int PACKET_BYTE_SIZE = 256;
    /**
     * Prefixed unchanged to every audio packet written to the socket.
     */
    final static byte AUDIO_HEADER[] = new byte[] { // 16 byte header
        // offset 0.
        36, 0,
        1, 12,
    
        // offset 4.
        -128, 97,
        0, 0,
    
        // offset 8.
        0, 0,
        0, 0,
    
        // offset 12.
        79, 4,
        71, 48,
    };

    @Override
    public boolean recordSocketPlay() throws Exception {
        // Set up lazily, so the first call creates the recorder and connects, and later calls only
        // read and send.
        if (_recordNativeLib == null) {
            _recordNativeLib = NativeLib.getNativeLib();
        }

        if (_recordSocket == null) {
            
            if (_record == null) {
                // recorded as 16-bit pcm, 8000 Hz, mono; sent as g711 ulaw.

                _recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // Kept at least PACKET_BYTE_SIZE so the read loop below can ask for a full packet
                // of samples, which must fit in the input buffer.
                _recMinSize = Math.max(PACKET_BYTE_SIZE, _recMinSize);
                
                _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
                _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);
                
                _record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        _recMinSize);
                _record.startRecording();

                // On false the recorder stays assigned and no socket is opened, so the next call
                // skips this setup block and goes straight to the connect.
                if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
                    return false;
                }
            }


            // Connects to the camera host taken from m_strUrlRoot, with -1 passed as the port and
            // 15000 as the second timeout.
            _recordSocket = WebCamUtils.createSocketAndConnect(m_strUrlRoot,
                    -1, WebCamUtils.CONN_TIMEOUT, 15000);
            _recordOutputStream = _recordSocket.getOutputStream();
        }

        // read up to one packet of samples, stopping early once mic and speaker are both off.
        int index = 0;
        // AudioRecord.read can return fewer samples than asked, so reading continues until 256
        // samples are in. For example, reads of 160 and then 96 fill the packet in two passes, and
        // a negative result ends the loop with whatever was read.
        while (index < PACKET_BYTE_SIZE) {
            int ret = _record.read(_record_in_buf, index, PACKET_BYTE_SIZE - index);
            if (ret < 0) {
                Log.e(TAG, "not enough audiorecord samples!");
                break;
            }
            index += ret;
            
            if (!isMicrophoneOn() && !isSpeakerOn()) {
                break;
            }
        }

        // μ-law encoding turns each 16-bit sample into one byte, so the output length equals
        // index. Each call sends at most one packet: the 16-byte header followed by index payload
        // bytes. An empty read sends nothing and still returns true.
        if (index > 0) {
            _recordNativeLib.g711_linear2ulawBlock(_record_in_buf, index,
                    _record_out_buf);
            _recordOutputStream.write(AUDIO_HEADER);
            _recordOutputStream.write(_record_out_buf, 0, index);
        }
        return true;
    }

    @Override
    public void recordSocketStop() {
        // Closes only the network side and nulls both fields, so the next recordSocketPlay
        // reconnects while keeping the same AudioRecord.
        if (_recordOutputStream != null || _recordSocket != null) {
            CloseUtils.close(_recordOutputStream);  _recordOutputStream = null;
            CloseUtils.close(_recordSocket);        _recordSocket = null;
        }
    }
    
    @Override
    public void recordAudioDispose() {
        if (_record != null) {
            // stop or release may throw if the recorder is in a bad state. Such errors are ignored
            // so the field is still cleared and the next recordSocketPlay builds a fresh recorder.
            try {
                _record.stop();
                _record.release();
            } catch (Exception ex2) {
            }
            _record = null;
        }
    }
    
    /**
     * Registers this camera type under a company and model, with the fixed CAPABILITIES value.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String company, String model) {
            super(company, model, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Enter stream number in Ch.# field.";
        }

        @Override
        public boolean isDvr() {
            return false;
        }
    }
}
