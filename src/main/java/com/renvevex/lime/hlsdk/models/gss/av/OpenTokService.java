/*
 * Wraps one OpenTok video call for the SDK's call layer. connectToService builds and connects a
 * session, and the SDK then calls onConnected, which publishes local video from a custom capturer.
 * Each remote stream reported to onStreamReceived gets its own renderer and subscriber, both
 * tracked by stream id until onStreamDropped or shutDownService releases them. The mute and video
 * flags hold the wanted state, so calls made before a publisher exists still take effect when
 * publish() runs. One call stats receiver is shared by the publisher and all renderers, and
 * capturer and renderer debug stats are merged into one LiveData list.
 */
package com.renvevex.lime.hlsdk.models.gss.av;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.torvator.camera.yearclass.DeviceInfo;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.HLVideoServiceListener;
import com.renvevex.lime.hlsdk.models.gss.OpenTokSessionStatsReporter;
import com.renvevex.lime.hlsdk.models.gss.VideoStreamService;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsAnalyzer;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsReceiver;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.DebugStats;
import com.renvevex.lime.hlsdk.models.gss.av.publishing.VIPTokCapturer;
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;
import com.renvevex.lime.hlsdk.models.renderer.VIPTokRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Acts as its own listener for session, connection, publisher, subscriber and subscriber-video
 * callbacks, so every SDK event for this call arrives here and is forwarded to
 * mHLVideoServiceListener or the call log.
 */
public class OpenTokService implements VideoStreamService,
        Session.SessionListener, Session.ConnectionListener,
        PublisherKit.PublisherListener,
        SubscriberKit.VideoListener, SubscriberKit.SubscriberListener {

    /**
     * Null until connectToService builds it, and set back to null in onDisconnected, so a non-null
     * value means a connection was started and a second connect request is ignored.
     */
    private Session mOpenTokSession;

    // speaking video
    private Publisher mOpenTokPublisher = null;
    // listening video
    private Map<String, Subscriber> mOpenTokSubscribers = new HashMap<>();

    /**
     * One renderer per subscribed remote stream, in subscription order; entries are matched by
     * stream id in onStreamDropped and read by updateDebugStats.
     */
    private List<VIPTokRenderer> openTokRenderers = new ArrayList<>();

    // call stats receiver
    private final CallStatsReceiver callStatsReceiver;

    /**
     * Set only when the video manager has a context at construction time; the session callbacks
     * and shutDownService then register and unregister phone-state and headset listeners through
     * it.
     */
    private OpenTokAudioManger openTokAudioManger;

    private HLVideoServiceListener mHLVideoServiceListener;

    private String sessionId;

    /**
     * Holds the capturer's stats first, then one entry per renderer, rebuilt each time the
     * capturer publishes new stats.
     */
    private MutableLiveData<List<DebugStats>> debugStatsLiveDataList = new MutableLiveData<>();

    // custom video capturer
    private final VIPTokCapturer mOpenTokCapturer;

    private OpenTokSessionStatsReporter statsReporter;

    /**
     * Wanted audio state, applied to the publisher when it is built; starts true so a new call
     * sends audio unless muteAudio runs first.
     */
    private boolean isAudioPublished;

    /**
     * Wanted video state, applied to the publisher when it is built; enableVideo and disableVideo
     * change it even before a publisher exists.
     */
    private boolean isVideoPublished;

    public OpenTokService(HLVideoServiceListener listener) {
        mHLVideoServiceListener = listener;
        isAudioPublished = true;
        isVideoPublished = true;
        mOpenTokCapturer = new VIPTokCapturer();
        // observeForever keeps this observer for the capturer's lifetime, with no lifecycle owner
        // to end it, so every capturer stats update triggers updateDebugStats.
        mOpenTokCapturer.getDebugStatsMutableLiveData().observeForever(new Observer<DebugStats>() {
            @Override
            public void onChanged(DebugStats debugStats) {
                updateDebugStats();
            }
        });
        callStatsReceiver = new CallStatsReceiver();
        // Without a context no audio manager is created and the failure is reported through the
        // listener instead of being thrown.
        Context context = HLGssVideoManager.getInstance().getContext();
        if (context != null) {
            openTokAudioManger = new OpenTokAudioManger(context.getApplicationContext(), this);
        } else {
            mHLVideoServiceListener.onStreamError("No context for OpenTok");
        }
    }

    /**
     * Example: with two subscribed streams the list holds three entries, capturer stats first and
     * then each renderer in the order streams were received. setValue follows LiveData's rule of
     * running on the main thread, which the forever observer satisfies.
     */
    private void updateDebugStats() {
        List<DebugStats> debugStatsList = new ArrayList<>();
        debugStatsList.add(mOpenTokCapturer.getLatestDebugStats());
        for (VIPTokRenderer openTokRenderer : openTokRenderers) {
            debugStatsList.add(openTokRenderer.getLatestDebugStats());
        }
        debugStatsLiveDataList.setValue(debugStatsList);
    }

    @Override
    public void connectToService(GssSessionReadyInfo GssSessionReadyInfo) {

        Timber.d("connecting to OpenTok");

        // A null info only logs a warning, and no error reaches the listener.
        if (GssSessionReadyInfo == null) {
            Timber.w("failed to connect to OpenTok: GssSessionReadyInfo is null");
            return;
        }

        // Stored before the session is built so getSessionId reports the id even while the
        // connection is still in progress.
        this.sessionId = GssSessionReadyInfo.getOpenTokSessionId();

        if (mOpenTokSession == null) {
            try {
                // Built with IP whitelisting on, using the shared manager context and the session
                // id from the ready info.
                mOpenTokSession = new Session.Builder(HLGssVideoManager.getInstance().getContext(), "YOUR_OPENTOK_API_KEY",
                        GssSessionReadyInfo.getOpenTokSessionId())
                        .setIpWhitelist(true)
                        .build();
                mOpenTokSession.setSessionListener(this);
                mOpenTokSession.setConnectionListener(this);
                // Connection is asynchronous: success arrives in onConnected, which publishes, and
                // failure in onError(Session, ...).
                mOpenTokSession.connect(GssSessionReadyInfo.getOpenTokToken());
                Timber.d("opentok session id: %s", mOpenTokSession.getSessionId());
            } catch (Exception e) {
                Timber.e(e);
            }
        } else {
            Timber.d("we were already connected");
        }
    }

    /**
     * Runs from onConnected, so a session exists; the null check guards the publish call only, and
     * the publisher is still built and stored either way.
     */
    private void publish() {

        Timber.d("publishing stream");
        StateParticipant localParticipant = HLGssVideoManager.getInstance().getLocalParticipant();
        // Falls back to a fixed name when no local participant is known, and then onStreamReceived
        // cannot recognise this device's own stream.
        String publisherName = "publisher";
        if (localParticipant != null) {
            // set our participant id as the stream name and we use it to make sure we don't subscribe to our old stream.
            publisherName = localParticipant.getParticipantId();
        }
        mOpenTokPublisher = new Publisher.Builder(HLGssVideoManager.getInstance().getContext())
                .name(publisherName)
                .capturer(mOpenTokCapturer)
                .build();
        mOpenTokPublisher.setPublisherListener(this);
        // Applies flags set earlier by mute or video calls, so a mute made while connecting is
        // kept.
        mOpenTokPublisher.setPublishAudio(isAudioPublished);
        mOpenTokPublisher.setPublishVideo(isVideoPublished);
        if (mOpenTokSession != null) {
            mOpenTokSession.publish(mOpenTokPublisher);
        }
    }

    @Override
    public String getSessionId() {
        // Returns an empty string instead of null before connecting and after a disconnect.
        return sessionId == null ? "" : sessionId;
    }

    @Override
    public boolean isMuted() {
        // Muted when either the live publisher has audio off or the wanted flag is false; for
        // example, muteAudio before publishing gives true from the flag alone.
        return (mOpenTokPublisher != null && !mOpenTokPublisher.getPublishAudio()) || !isAudioPublished;
    }

    @Override
    public void muteAudio() {
        // The flag is set first so the state holds even when no publisher exists yet.
        isAudioPublished = false;
        if (mOpenTokPublisher != null) {
            mOpenTokPublisher.setPublishAudio(false);
        }
    }

    @Override
    public void unmuteAudio() {
        // Mirrors muteAudio: the flag is set for a future publisher and applied at once to a
        // current one.
        isAudioPublished = true;
        if (mOpenTokPublisher != null) {
            mOpenTokPublisher.setPublishAudio(true);
        }
    }

    @Override
    public void disableVideo() {
        Timber.d("andrsdk-147 disableVideo");
        stopPublishingVideo();
    }

    /**
     * Stops stats analysis, turns off publisher video and then stops the capturer, leaving
     * isVideoPublished false for any publisher built later.
     */
    private void stopPublishingVideo() {
        isVideoPublished = false;
        callStatsReceiver.stopAnalyzing();
        if (mOpenTokPublisher != null) {
            mOpenTokPublisher.setPublishVideo(false);
        }
        mOpenTokCapturer.stopCapture();

    }


    @Override
    public void enableVideo() {
        Timber.d("andrsdk-147 enableVideo");
        // Before a publisher exists only the flag is set, so publish() picks it up later. With a
        // publisher, does nothing while it already sends video.
        if (mOpenTokPublisher == null) {
            isVideoPublished = true;
        } else if (!mOpenTokPublisher.getPublishVideo()) {
            startPublishingVideo();
        }
    }

    @Override
    public void updatePublishResolution() {
        // Forwards a resolution change to the capturer; the capturer is final and set in the
        // constructor.
        if (mOpenTokCapturer != null)
            mOpenTokCapturer.updatePublishResolution();
    }

    @Override
    public LiveData<Boolean> getIsPhoneCallActiveLiveData() {
        // Reads from the audio manager, which exists only when a context was found at
        // construction.
        return openTokAudioManger.isPhoneCallActiveLiveData();
    }


    @Override
    public LiveData<List<DebugStats>> getDebugStatsLiveData() {
        return debugStatsLiveDataList;
    }

    @Override
    public long getTotalBandwidth() {
        return callStatsReceiver.getTotalBandwidth();
    }

    @Override
    public void setFps(long fps) {
    }

    /**
     * Reverse of stopPublishingVideo: analysis starts before the publisher video is switched on
     * and the capturer starts last.
     */
    private void startPublishingVideo() {
        isVideoPublished = true;
        callStatsReceiver.startAnalyzing();
        if (mOpenTokPublisher != null) {
            mOpenTokPublisher.setPublishVideo(true);
        }
        mOpenTokCapturer.startCapture();

    }

    @Override
    public void setCaptureRotation(int rotation) {
        // Rotation goes to the capturer, which handles the frames sent by the publisher.
        mOpenTokCapturer.setRotation(rotation);
    }

    @Override
    public void setCaptureBufferRing(BufferRing bufferRing) {
        if (mOpenTokCapturer != null) {
            mOpenTokCapturer.setBufferRing(bufferRing);
        }
    }


    /////////////////////////////////
    // PublisherListener Methods ////
    ////////////////////////////////

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {

        // Called once the local published stream exists; logs stream details and device CPU info
        // to the call log.
        Timber.v("onStreamCreated(PublisherKit, Stream) " + stream.getStreamId() +
                " myName: " + getLocalParticipantName() + " stream name: " + stream.getName());
        String logMessage = "PublisherListener.onStreamCreated & " +
                "CreationTime: " + stream.getCreationTime() +
                " & " + "StreamId: " + stream.getStreamId();
        HLClient.getInstance().getHLGaldrClient().sendCallLogEvent(LogLevel.DEBUG, logMessage);

        HLClient.getInstance().getHLGaldrClient().sendCallLogEvent(LogLevel.DEBUG,
                String.format("Cores: %s, maxfreq: %s, hardware profile set to: %s",
                        DeviceInfo.getNumberOfCPUCores(),
                        DeviceInfo.getCPUMaxFreqGHzString(),
                        HLGssVideoManager.getInstance().getCurrentCallProfile()
                ));

        mHLVideoServiceListener.onStreamCreated(stream.getStreamId());
        // A new analyzer tied to the capturer is installed for each published stream, and it
        // reports into the shared receiver.
        callStatsReceiver.setCallStatsAnalyzer(new CallStatsAnalyzer(mOpenTokCapturer, callStatsReceiver));
        // Analysis starts here only when video is being sent, so a stream published with video off
        // does no stats work until startPublishingVideo.
        if (mOpenTokPublisher.getPublishVideo()) {
            callStatsReceiver.startAnalyzing();
        }
        // Tells the capturer the publisher is now live.
        mOpenTokCapturer.setPublisherConnected(true);
        // The shared receiver gets both video and audio publisher stats, the same receiver that
        // every renderer reports into.
        publisherKit.setVideoStatsListener(callStatsReceiver);
        publisherKit.setAudioStatsListener(callStatsReceiver);

    }

    /**
     * Formats one publisher stats sample as labelled, tab-separated lines, one field per line,
     * starting with a line break.
     */
    private String getVideoStatsString(PublisherKit.PublisherVideoStats publisherVideoStats) {
        String text = "";
        text += String.format("\nconnectionId:\t%s\n", publisherVideoStats.connectionId);
        text += String.format("subscriberId:\t%s\n", publisherVideoStats.subscriberId);
        text += String.format("startTime:\t%s\n", publisherVideoStats.startTime);
        text += String.format("videoBytesSent:\t%s\n", publisherVideoStats.videoBytesSent);
        text += String.format("videoPacketsLost:\t%s\n", publisherVideoStats.videoPacketsLost);
        text += String.format("videoPacketsSent:\t%s\n", publisherVideoStats.videoPacketsSent);
        return text;
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        // The local stream ended, so publisher stats analysis stops; the publisher object itself
        // is released only in shutDownService.
        Timber.v("onStreamDestroyed(PublisherKit, Stream) " + stream.getStreamId() +
                " myName: " + getLocalParticipantName());
        String logMessage = "PublisherListener.onStreamDestroyed & " + "StreamId: " + stream.getStreamId();
        HLClient.getInstance().getHLGaldrClient().sendCallLogEvent(LogLevel.DEBUG, logMessage);
        callStatsReceiver.stopAnalyzing();
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Timber.e("Publisher exception: %s", opentokError.getMessage());
        // The literal "null" appears in the error text when the publisher has no stream yet.
        String streamId = "null";
        if (publisherKit.getStream() != null) {
            streamId = publisherKit.getStream().getStreamId();
        }
        openTokErrorShutdown(opentokError, "PublisherListener.onError & " + "StreamId: " + streamId);
    }

    //////////////////////////////////
    // ConnectionListener Methods ////
    /////////////////////////////////

    @Override
    public void onConnectionCreated(Session session, Connection connection) {
        // Remote connections are only logged; streams are handled separately in onStreamReceived.
        Timber.v("onConnectionCreated(Session, Connection)" + connection.getConnectionId());
        String logMessage = "ConnectionListener.onConnectionCreated & " +
                "CreationTime: " + connection.getCreationTime() +
                " & " + "ConnectionId: " + connection.getConnectionId();
        HLClient.getInstance().getHLGaldrClient().sendCallLogEvent(LogLevel.DEBUG, logMessage);
    }

    @Override
    public void onConnectionDestroyed(Session session, Connection connection) {
        // Only logged; stream cleanup for the leaving peer happens in onStreamDropped.
        Timber.d("onConnectionDestroyed");
        String logMessage = "ConnectionListener.onConnectionDestroyed & " + "ConnectionId: " + connection.getConnectionId();
        HLClient.getInstance().getHLGaldrClient().sendCallLogEvent(LogLevel.DEBUG, logMessage);
    }

    //////////////////////////////////
    // SessionListener Methods ////
    /////////////////////////////////

    @Override
    public void onConnected(Session session) {
        // Publishes first and then starts phone-state and headset listening, which onDisconnected
        // and shutDownService undo.
        Timber.d(">>>>>>> onConnected(Session) on: %s", this);
        publish();
        String logMessage = "SessionListener.onConnected & " + "NetworkType: " + Util.getNetworkType(HLGssVideoManager.getInstance().getContext());
        HLClient.getInstance().getHLGaldrClient().sendCallLogEvent(LogLevel.DEBUG, logMessage);
        openTokAudioManger.registerPhoneStateListener();
        openTokAudioManger.registerHeadsetReceiver();
    }

    @Override
    public void onDisconnected(Session session) {
        Timber.d("onDisconnected(Session session) ");
        String logMessage = "SessionListener.onDisconnected & " + "NetworkType: " + Util.getNetworkType(HLGssVideoManager.getInstance().getContext());
        HLClient.getInstance().getHLGaldrClient().sendCallLogEvent(LogLevel.DEBUG, logMessage);
        openTokAudioManger.unRegisterPhoneStateListener();
        openTokAudioManger.unregisterHeadsetReceiver();

        // Detaches this object and clears the session, so the next connectToService builds a fresh
        // session instead of treating the call as still connected.
        if (mOpenTokSession != null) {
            mOpenTokSession.setSessionListener(null);
            mOpenTokSession.setConnectionListener(null);
            sessionId = null;
            mOpenTokSession = null;
        }
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Timber.v("onStreamReceived(Session, Stream): " + stream.getStreamId() +
                " myName: " + getLocalParticipantName() + " stream name: " + stream.getName());

        StateParticipant localParticipant = HLGssVideoManager.getInstance().getLocalParticipant();

        // publish() names the local stream with the participant id, so a received stream carrying
        // that name belongs to this device, for example one left from an earlier connection, and
        // subscribing to it is skipped.
        if (localParticipant != null && Objects.equals(stream.getName(), localParticipant.getParticipantId())) {
            // this is our own stream. Forget it.
            Timber.d("this is our old stream. forget it");
            return;
        }

        String logMessage = "SessionListener.onStreamReceived & " +
                "NetworkType: " + Util.getNetworkType(HLGssVideoManager.getInstance().getContext()) +
                " & " + "StreamId: " + stream.getStreamId();
        HLClient.getInstance().getHLGaldrClient().sendCallLogEvent(LogLevel.DEBUG, logMessage);
        // Each remote stream gets its own renderer, which also feeds per-stream stats into the
        // shared receiver.
        VIPTokRenderer vipTokLEDRenderer = new VIPTokRenderer(stream.getStreamId(), callStatsReceiver);
        openTokRenderers.add(vipTokLEDRenderer);
        Subscriber subscriber = new Subscriber.Builder(HLGssVideoManager.getInstance().getContext(), stream)
                .renderer(vipTokLEDRenderer)
                .build();

        // Keyed by stream id; a repeated id replaces the earlier subscriber in the map without
        // destroying it.
        mOpenTokSubscribers.put(stream.getStreamId(), subscriber);
        subscriber.setSubscriberListener(this);
        subscriber.setVideoListener(this);
        subscriber.setVideoStatsListener(vipTokLEDRenderer);
        subscriber.setAudioStatsListener(vipTokLEDRenderer);
        // The listener learns of the stream before the subscribe request is sent.
        mHLVideoServiceListener.onStreamReceived(stream.getStreamId());
        Timber.d("subscribing to stream: " + stream.getStreamId() + " with name: " + stream.getName() +
                " on connection: " + stream.getConnection().getConnectionId());
        mOpenTokSession.subscribe(subscriber);
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Timber.d("onStreamDropped: " + stream.getStreamId() +
                " myName: " + getLocalParticipantName());
        String logMessage = "SessionListener.onStreamDropped & " +
                "NetworkType: " + Util.getNetworkType(HLGssVideoManager.getInstance().getContext()) +
                " & " + "StreamId: " + stream.getStreamId();
        HLClient.getInstance().getHLGaldrClient().sendCallLogEvent(LogLevel.DEBUG, logMessage);

        // Removing first means a later subscriber error or shutdown no longer finds this stream.
        Subscriber subscriber = mOpenTokSubscribers.remove(stream.getStreamId());

        // Drops every renderer for this stream id so debug stats stop listing it.
        for (ListIterator<VIPTokRenderer> it = openTokRenderers.listIterator(); it.hasNext(); ) {
            if (it.next().getStreamId().equals(stream.getStreamId())) {
                it.remove();
            }
        }
        // only clean up the subscriber if it really belongs to the dropped stream
        if (subscriber != null && subscriber.getStream() != null && subscriber.getStream().equals(stream)) {
            // Passes false because the SDK has already dropped the stream, so only local cleanup
            // is needed.
            cleanupSubscriber(subscriber, false);
        }
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        // Session errors are passed to the listener as a formatted message; no teardown happens
        // here.
        Timber.e("Session exception: %s", opentokError.getMessage());
        openTokErrorShutdown(opentokError, "SessionListener.onError ");
    }


    ///////////////////////////
    // VideoListener methods //
    ///////////////////////////


    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
        // Runs when subscribed video starts arriving; the listener is told the first frame arrived
        // and an event is posted on the default EventBus.
        Timber.v("onVideoDataReceived(SubscriberKit subscriberKit) %s", subscriberKit.getStream().getName());
        HLClient.getInstance().getHLGaldrClient().sendCallLogEvent(LogLevel.DEBUG, "VideoListener.onVideoDataReceived");

        mHLVideoServiceListener.onFirstFrameReceived();
        // Once we receive the first frame, we can stop reporting OpenTok session stats
        EventBus.getDefault().post(new FirstFrameReadyEvent());
        if (statsReporter != null) {
            statsReporter.stop();
        }
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
        Timber.v("onVideoDisabled(SubscriberKit subscriberKit, String s)");
        // The SDK reason code is translated into readable text before logging.
        String logMessage = "VideoListener.onVideoDataReceived & " + "Reason: " + getReadableSubscriberKitReason(s);
        HLClient.getInstance().getHLGaldrClient().sendCallLogEvent(LogLevel.DEBUG, logMessage);
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
        Timber.v("onVideoEnabled(SubscriberKit subscriberKit, String s)");
        // Same translation as for disabling, used when remote video comes back.
        String logMessage = "VideoListener.onVideoDataReceived & " + "Reason: " + getReadableSubscriberKitReason(s);
        HLClient.getInstance().getHLGaldrClient().sendCallLogEvent(LogLevel.DEBUG, logMessage);

    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {
        Timber.v("onVideoDisableWarning(SubscriberKit subscriberKit)");
    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
        Timber.v("onVideoDisableWarningLifted(SubscriberKit subscriberKit)");
    }

    ///////////////////////////////
    // SubscriberListener methods //
    ///////////////////////////////

    @Override
    public void onConnected(SubscriberKit subscriberKit) {

    }

    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {

    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
        // Error code, message and domain go to the log before deciding whether to retry.
        Timber.e("onError subscriberKit: " + opentokError.getErrorCode() +
                " - " + opentokError.getMessage() + " -- " + opentokError.getErrorDomain());
        Subscriber subscriber = mOpenTokSubscribers.get(subscriberKit.getStream().getStreamId());
        // Only a connection timeout on a subscriber still held in the map is retried, by
        // subscribing the same object again; any other error, or a timeout for a dropped stream,
        // goes to the listener.
        if (opentokError.getErrorCode() == OpentokError.ErrorCode.ConnectionTimedOut &&
                subscriber != null) {
            // attempt to resubscribe
            Subscriber theSubscriber = (Subscriber) subscriberKit;
            theSubscriber.setSubscriberListener(this);
            theSubscriber.setVideoListener(this);

            mOpenTokSession.subscribe(theSubscriber);
        } else {
            openTokErrorShutdown(opentokError, "SubscriberListener.onError ");
        }
    }

    //////////////////////////////////////////////////////////
    // methods used to stop and clean up our open tok sessions
    //////////////////////////////////////////////////////////

    private void openTokErrorShutdown(OpentokError opentokError, String text) {
        String message = text + "& " + "Error: " + opentokError.getMessage() +
                " & " + "ErrorCode: " + opentokError.getErrorCode();
        mHLVideoServiceListener.onStreamError(message);
    }

    @Override
    public void shutDownService() {

        // Tears down in order: publisher, capturer, stats reporter, subscribers, session, audio
        // listeners and call stats receiver.
        Timber.d("andrsdk-218 shutDownOpenTok %s", AudioDeviceManager.getAudioDevice());
        // stop publisher
        try {
            if (mOpenTokPublisher != null) {
                Timber.d("unpublishing");
                mOpenTokSession.unpublish(mOpenTokPublisher);
                mOpenTokPublisher.destroy();
                mOpenTokPublisher = null;
            }
        } catch (Exception e) {
            Timber.e(e, "Error while shutting down OpenTok");
        }

        mOpenTokCapturer.stopCapture();

        if (statsReporter != null) {
            statsReporter.stop();
            statsReporter = null;
        }

        // stop subscribers
        Iterator<Map.Entry<String, Subscriber>> entries = mOpenTokSubscribers.entrySet().iterator();
        // Removing through the iterator empties the map while walking it without a concurrent
        // modification error.
        while (entries.hasNext()) {
            Map.Entry<String, Subscriber> entry = entries.next();
            // Passes true so each subscriber is unsubscribed from the still-open session before it
            // is destroyed.
            cleanupSubscriber(entry.getValue(), true);
            entries.remove();
        }

        if (mOpenTokSession != null) {
            Timber.d("andrsdk-218 disconnecting from session");
            // Disconnecting leads the SDK to call onDisconnected, which clears the session and
            // session id.
            mOpenTokSession.disconnect();
        }
        openTokAudioManger.unRegisterPhoneStateListener();
        openTokAudioManger.unregisterHeadsetReceiver();
        callStatsReceiver.shutDown();
    }

    /**
     * Detaches the stats and video listeners, removes the stream from the call stats receiver,
     * unsubscribes only when asked and a session exists, frees the stream's remote buffer and
     * finally destroys the subscriber.
     */
    private void cleanupSubscriber(Subscriber subscriber, boolean shouldUnSubscribe) {
        Timber.d("cleanupSubscriber");
        if (subscriber != null) {
            Timber.d("unsubscribing from: %s", subscriber.getStream().getStreamId());
            subscriber.setAudioStatsListener(null);
            subscriber.setVideoStatsListener(null);
            subscriber.setVideoListener(null);
            callStatsReceiver.removeSubscriber(subscriber.getStream().getStreamId());
            if (shouldUnSubscribe && mOpenTokSession != null) {
                mOpenTokSession.unsubscribe(subscriber);
            }
            BufferManager.getInstance().removeRemoteBuffer(subscriber.getStream().getStreamId());
            subscriber.destroy();
        }
    }

    ///////////////////////////////////////////////////
    // Methods to get readable states from OpenTokSDK //
    ///////////////////////////////////////////////////

    private String getReadableSubscriberKitReason(String reason) {
        String translatedReason = reason;
        switch (reason) {
            case "publishVideo":
                translatedReason = "publisher's video stream was stopped or started.";
                break;
            case "quality":
                translatedReason = "video stream quality changed.";
                break;
            case "subscribeToVideo":
                translatedReason = "subscriber subscribed or un-subscribed from stream's video.";
                break;
        }
        return translatedReason;
    }

    /**
     * Used only in log lines, and it falls back to "unknown" when no local participant is set.
     */
    private String getLocalParticipantName() {
        StateParticipant localParticipant = HLGssVideoManager.getInstance().getLocalParticipant();
        if (localParticipant != null) {
            return localParticipant.getName();
        }
        return "unknown";
    }
}
