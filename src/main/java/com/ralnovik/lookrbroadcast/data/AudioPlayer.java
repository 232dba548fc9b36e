/*
 * Plays one playlist through a shared MediaPlayer, or through the TTS engine for text items, and
 * slips announcements in between tracks. Each start goes through playAudio. It first lets
 * playAnnouncementMusicEnds take over if an announcement is due. Otherwise it picks the item at
 * sPlayIndex, or a random one, prepares it asynchronously and starts it in onPrepared. Completion
 * listeners call playAudio again, so playback runs as a chain of callbacks. An announcement
 * returns through playAudio with fromAnnouncement set, and the position saved by pause(true) lets
 * the interrupted track go on from there. Most state is static and shared through the single
 * instance from getInstance; resume and onPrepared arm announcements and pauseAnnouncement disarms
 * them.
 */
package com.ralnovik.lookrbroadcast.data;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;
import com.ralnovik.lookrbroadcast.AppTracker;
import com.ralnovik.lookrbroadcast.RalnovikDebug;
import com.ralnovik.lookrbroadcast.RalnovikTTS;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This class decides what audio should play next
 * and decides whether this scene should be paused or resume
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener {

    /**
     * Name published as the current audio, with index -1, whenever nothing can be played.
     */
    private final static String EMPTY = "Empty";
    public final String TAG = this.getClass().getSimpleName();
    private static boolean sIsInPlay =false;//if there is a audio or TTS playing
    private static boolean sIsAnnouncementMode =false;//If this play is announcement mode
    /**
     * Replaced by a new instance for every item and set to null by stop and by completion, so
     * every reader must check it for null first.
     */
    private static MediaPlayer mMediaPlayer;
    private static RalnovikTTS mRalnovikTTS;//TTS play API
    /**
     * Set only by the constructor, so the callback given to the first getInstance call is the one
     * kept; it gets onPlay(name, index) when an item starts and onStop on a pause that asks for
     * it.
     */
    private AudioCallback mAudioCallback;

    /**
     * Wrapped modulo the playlist size in playAudio; stop and resetPlayIndex put it back to 0.
     */
    private static int sPlayIndex = 0;//the main media playlist index
    /**
     * Selects the entry of mCurrentAnnouncement whose audio is played; getCurrentAnnouncementList
     * returns at most one entry, so 0 is the only index in range.
     */
    private static int sAnnouncementIndex = 0;//the announcement playlist index
    /**
     * A millisecond position from MediaPlayer.getCurrentPosition; 0 means there is no saved
     * position, so the next announcement return moves on to the next track.
     */
    private static int sLastAudioPosition = 0;//if pause the audio. store this value then resume again
    /**
     * Raised by each playlist completion and compared with a music_ends announcement's delay
     * value; reset to 0 when that announcement fires.
     */
    private static int sPlayedAudioCount = 0;//how many audio has this scene played
    /**
     * Read as the entry index for the type and trigger checks; nothing in this class assigns it
     * after its initial 0.
     */
    private static int sAnnouncementAudioIndex=0;
    private static int sPlayOnceIndex = 0;
    /**
     * Rotates through the intermission entry's audio list, one item per trigger, wrapping to 0 at
     * its size.
     */
    private static int sPlayIntermissionIndex = 0;
    /**
     * Rotates through the music_ends entry's audio list in the same way as the intermission index.
     */
    private static int sPlayMusicEndIndex = 0;
    /**
     * Reset to 0 once an item really starts, in onPrepared or when speech begins, so the limit
     * only counts failures that come one after another.
     */
    private static int sFailedCount = 0;//items in a row that could not be set up
    /**
     * Gate checked first by all three playAnnouncement methods; startAnnouncement sets it and
     * pauseAnnouncement clears it, so each arming lets at most one announcement start.
     */
    private static boolean sAnnouncementAvailable=false;//prepare to play the next announcement

    /**
     * While true, playAudio does nothing, so completion callbacks that arrive during a user pause
     * do not move the playlist on; resume clears it.
     */
    private boolean sIsPause = false;//If this scene is paused by the user
    /**
     * Interrupt seconds of the announcement found last; the intermission check passes it to
     * DateTimeUtils.isAnnouncementValid.
     */
    private int mTriggerSec = 0;
    private Context mContext;

    /**
     * Result of the latest getCurrentAnnouncementList call: an empty list or a single entry.
     */
    private static ArrayList<Announcement> mCurrentAnnouncement;//get Announcement list which happen now
    private AudioDataList mAudioDataList;//content of the player playlist
    private ArrayList<Announcement> mAnnouncementList;//content of the announcement playlist
    /**
     * Single instance created lazily by getInstance.
     */
    private static AudioPlayer mAudioPlayer;
    /**
     * Pool handed to getRandomData in random mode; rebuilt from the whole playlist when null or
     * empty.
     */
    private static List<AudioData> sRandomAudios;
    /**
     * Last random pick, played again when an announcement returns to a track with a saved
     * position.
     */
    private static AudioData sRandomAudio;

    /**
     * Only getInstance calls this; the player made here is replaced before any resource item
     * plays.
     */
    private AudioPlayer(Context context, AudioCallback itf) {
        mMediaPlayer = new MediaPlayer();
        mAudioCallback = itf;
        mContext = context;
    }

    /**
     * Arms the next announcement check; called from resume and from every onPrepared.
     */
    private void startAnnouncement(){
        sAnnouncementAvailable = true;
    }

    /**
     * Returns true only if it started an announcement, which makes playAudio return at once. It
     * needs the gate armed, a music_ends entry in its play period, and a delay value equal to the
     * number of items completed since the last one. For example, with a delay of 3, the third
     * completion raises sPlayedAudioCount to 3 and the playAudio that follows plays the
     * announcement.
     */
    public boolean playAnnouncementMusicEnds(){
        Log.d("AnnDebug","playAnnouncementMusicEnds");
        Log.d("AnnDebug","sPlayedAudioCount:" + sPlayedAudioCount);
        if(!sAnnouncementAvailable){
            Log.d("TICK_DEBUG","!sAnnouncementAvailable");
            return false;
        }

        mCurrentAnnouncement = getCurrentAnnouncementList("music_ends");//Announcement preparing, if ann on time, start it

        if(mCurrentAnnouncement != null && mCurrentAnnouncement.size() > 0) {
            Log.d("AnnDebug","mCurrentAnnouncement.size() > 0");
            String awakeType = mCurrentAnnouncement.get(sAnnouncementAudioIndex).getAwakeType();
            mTriggerSec = mCurrentAnnouncement.get(sAnnouncementAudioIndex).getInterruptSec();

            if (awakeType.equals("music_ends")
                    && mCurrentAnnouncement.get
                    (sAnnouncementAudioIndex).getDelayValue() == sPlayedAudioCount) {
                Log.d("AnnDebug","Start play ann");
                sPlayedAudioCount = 0;//Because of ann interruption

                // Saves the current track position into sLastAudioPosition without notifying
                // onStop, so the playlist can resume there afterwards.
                pause(true);

                // Wraps the rotation before use: with two audio items and an index of 2, item 0
                // plays.
                if(sPlayMusicEndIndex >= mCurrentAnnouncement.get(sAnnouncementIndex).getAudioData().size()){
                    sPlayMusicEndIndex = 0;
                }

                playAnnouncement(mCurrentAnnouncement.get(sAnnouncementIndex).getAudioData()
                        .get(sPlayMusicEndIndex), false);

                // Advanced after starting, so the next trigger plays the following item;
                // pauseAnnouncement then disarms until the next onPrepared or resume.
                sPlayMusicEndIndex++;
                pauseAnnouncement();

                Log.d("TICK_DEBUG","playAnnouncementMusicEnds true");
                return true;
            }
        }
        Log.d("TICK_DEBUG","playAnnouncementMusicEnds false");
        return false;
    }

    /**
     * Same gate as the music_ends path, but it fires as soon as a once-type entry is in its
     * period, with no count, and it always plays that entry's first audio.
     */
    public boolean playAnnouncementOnce(){
        Log.d("AnnDebug","playAnnouncementOnce");
        if(!sAnnouncementAvailable){
            return false;
        }
        mCurrentAnnouncement = getCurrentAnnouncementList("once");

        if(mCurrentAnnouncement != null && mCurrentAnnouncement.size() > 0) {

            mTriggerSec = mCurrentAnnouncement.get(sAnnouncementAudioIndex).getInterruptSec();
            String awakeType = mCurrentAnnouncement.get(sAnnouncementAudioIndex).getAwakeType();

            if (awakeType.equals("once")) {
                // Saves the track position first, because playAnnouncement releases the current
                // player.
                pause(true);
                playAnnouncement(mCurrentAnnouncement.get(sAnnouncementAudioIndex)
                        .getAudioData().get(0), false);//only play once
                pauseAnnouncement();
                return true;
            }

        }
        return false;
    }



    /**
     * Fires for an intermission entry in its period, and only if DateTimeUtils.isAnnouncementValid
     * also accepts its interrupt seconds, start time and end time.
     */
    public boolean playAnnouncementIntermission(){
        Log.d("AnnDebug","playAnnouncementIntermission");
        if(!sAnnouncementAvailable){
            return false;
        }
        mCurrentAnnouncement = getCurrentAnnouncementList("intermission");

        if(mCurrentAnnouncement != null && mCurrentAnnouncement.size() > 0) {

            mTriggerSec = mCurrentAnnouncement.get(0).getInterruptSec();
            String awakeType = mCurrentAnnouncement.get(sAnnouncementAudioIndex).getAwakeType();
            Log.d("AnnDebug,","Announcement Type:" + awakeType);
            Log.d("AnnDebug,","Announcement mTriggerSec:" + mTriggerSec);
            if (awakeType.equals("intermission") &&
                    DateTimeUtils.isAnnouncementValid(mTriggerSec,
                            mCurrentAnnouncement.get(0).getStartTime(),
                            mCurrentAnnouncement.get(0).getEndTime(), awakeType)) {
                pause(true);

                // Forced to 0, the only valid entry, before the audio list is read.
                sAnnouncementIndex = 0;
                Log.d("VoicerDebug","sAnnouncementAudioIndex:" + sAnnouncementAudioIndex);
                Log.d("VoicerDebug","audio size:" + mCurrentAnnouncement.get(sAnnouncementIndex).getAudioData().size());

                // Wraps the rotation, as in the music_ends path.
                if(sPlayIntermissionIndex >= mCurrentAnnouncement.get(sAnnouncementIndex).getAudioData().size()){
                    sPlayIntermissionIndex = 0;
                }
                playAnnouncement(mCurrentAnnouncement.get(sAnnouncementIndex)
                        .getAudioData().get(sPlayIntermissionIndex), false);

                sPlayIntermissionIndex++;
                pauseAnnouncement();
                return true;
            }
        }
        return false;
    }

    /**
     * Disarms announcements. It copies the entry's interrupt seconds only when they are positive;
     * the bounds and null checks make it usable when no announcement was found.
     */
    public void pauseAnnouncement(){
        sAnnouncementAvailable = false;
        if(mCurrentAnnouncement != null && mCurrentAnnouncement.size() > sAnnouncementIndex
                && mCurrentAnnouncement.get(sAnnouncementIndex) != null
                && mCurrentAnnouncement.get(sAnnouncementIndex).getInterruptSec() > 0){
            mTriggerSec = mCurrentAnnouncement.get(sAnnouncementIndex).getInterruptSec();
        }
    }

    /**
     * Later calls return the same instance and ignore their context and callback.
     */
    public static AudioPlayer getInstance(Context c, AudioCallback itf){
        if(mAudioPlayer == null){
            Log.d("TICK_DEBUG","new AudioPlayer");
            mAudioPlayer = new AudioPlayer(c, itf);
        }
        return mAudioPlayer;
    }

    /**
     * Send playlist to AudioPlayer
     * @param audioData the new playlist
     */
    public void setAudioDataList(final AudioDataList audioData){
        // Logs the size only when the list is present.
        Log.d("TICK_DEBUG","setAudioDataList");
        if(audioData != null && audioData.getAudioDataList() != null){
            Log.d("TICK_DEBUG","setAudioDataList size():" + audioData.getAudioDataList().size());
        }
        //in random mode, only replace the playlist if it is different
        if(audioData.getPlayMode().equals("random")){
            // An equal random list is left in place, so neither mAudioDataList nor
            // AudioData.sAudioList changes.
            if(!AudioDataList.isEqual(mAudioDataList, audioData)){
                mAudioDataList = audioData;
                setPlayList(mAudioDataList);
            }
        }else {
            // Other modes always replace and republish the list; the play position is kept, and
            // resetPlayIndex is separate.
            mAudioDataList = audioData;
            setPlayList(mAudioDataList);
        }
    }

    /**
     * Keeps the reference; each announcement check filters it again, so later changes to this list
     * take effect.
     */
    public void setAnnouncementList(ArrayList<Announcement> list){
        mAnnouncementList = list;
    }

    /**
     * Publishes display names to AudioData.sAudioList. Resource items map their numeric value
     * through MediaUtil.getAudioNameById, text items use their text, and other types are skipped,
     * so positions can differ from the playlist's. A null or empty playlist publishes an empty
     * list, while emptyList publishes null. A non-numeric resource value makes Integer.parseInt
     * throw.
     */
    private void setPlayList(AudioDataList audioData){
        ArrayList<String> audioList = new ArrayList<>();
        if(audioData != null && audioData.getAudioDataList() != null && audioData.getAudioDataList().size() > 0) {
            List<AudioData> dataList = audioData.getAudioDataList();

            for(int i = 0; i < dataList.size(); i++) {
                AudioData data = dataList.get(i);
                if(data.getAudioType().equals("resource")){
                    audioList.add(MediaUtil.getAudioNameById(Integer.parseInt(data.getValue())));
                }else if(data.getAudioType().equals("text")){
                    audioList.add(data.getValue());
                }
            }
        }
        AudioData.sAudioList = audioList;
    }

    /**
     * Clearing the saved position makes the next start begin from the top; this does not stop what
     * is playing.
     */
    public void resetPlayIndex(){
        sPlayIndex = 0;
        sLastAudioPosition = 0;
        sPlayMusicEndIndex = 0;
        sPlayIntermissionIndex = 0;
    }

    /**
     * Starts playback only when nothing is in progress according to both sIsInPlay and the player;
     * with no playlist it publishes the empty state.
     */
    public void play() {
        if(mAudioDataList == null){
            Log.v("AudioPlayer", "play mAudioDataList == null)");
            RalnovikDebug.LogD("CheckPlay", "mAudioDataList = null");
            AppTracker.logDebug(mContext,"debug_emptyList",
                    "play():mAudioDataList = null");
            emptyList();
            return;
        }

        Log.d("BackDebug","sIsInPlay:" + sIsInPlay);

        if(mMediaPlayer != null){
            if (!sIsInPlay && !mediaPlayerIsPlaying()) {//if not, play audio
                RalnovikDebug.LogD("CheckPlay", "mMediaPlayer != null play() ");
                playAudio();
            }
        }else{
            if (!sIsInPlay) {//if not, play audio
                // stop() leaves the player null; a new one is made here before playAudio.
                mMediaPlayer = new MediaPlayer();
                RalnovikDebug.LogD("CheckPlay", "!sIsInPlay play() ");
                playAudio();
            }
        }
    }

    /**
     * Releases the player and the TTS engine and puts the index back to 0; the saved position and
     * the user-pause flag are kept.
     */
    public void stop(){
        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            try{
                mMediaPlayer.reset();
            }catch (Exception e){
                e.printStackTrace();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if(mRalnovikTTS != null) {
            mRalnovikTTS.deinit();
            mRalnovikTTS = null;
        }

        sPlayIndex =0;//back to first index
        sIsInPlay=false;
        System.gc();
    }

    /**
     * Publishes the EMPTY name with index -1 as the no-playlist state, both in AudioData and to
     * the callback. Nothing plays then, so a later play() may start.
     */
    public void emptyList(){
        sIsInPlay = false;
        AudioData.sCurrentAudio = EMPTY;
        AudioData.sCurrentAudioIndex = -1;
        AudioData.sAudioList = null;

        if(mAudioCallback != null){
            mAudioCallback.onPlay(EMPTY,-1);
        }
    }

    /**
     * Plays the item at the current index without advancing; onPrepared seeks to any saved
     * position.
     */
    private synchronized void playAudio() {
        playAudio(false, false);
    }

    /**
     * Steps, in this order: music_ends check, index advance, wrap, item pick, play-period check,
     * random override, then start by type. playNext advances after a completion or failure;
     * fromAnnouncement advances only when no position was saved. For example, with three items,
     * index 2 and playNext, the index becomes 3 and the modulo brings it back to 0.
     */
    private void playAudio(boolean playNext,boolean fromAnnouncement){
        synchronized (this) {//only one thread

            if (!sIsPause) {
                Log.d("AnnDebug", "playAudio");
                if (playAnnouncementMusicEnds()) {//if there is announcement happening
                    return;
                }
                sIsAnnouncementMode = false;

                RalnovikDebug.LogD("CheckPlay", "playAudio, playNext:" + playNext + ", fromAnnouncement:" + fromAnnouncement);

                if (playNext) {//Next audio index
                    sPlayIndex++;
                }
                // After an announcement, the interrupted track is played again only if pause saved
                // a position for it; otherwise the list moves on.
                if (fromAnnouncement && sLastAudioPosition <= 0) {//the last audio has been finished
                    sPlayIndex++;
                }

                AudioData audioData = null;
                // Execution goes on after emptyList here; the get below then fails inside the try,
                // leaves audioData null, and the method returns through the null branch.
                if (mAudioDataList == null || mAudioDataList.getAudioDataList().size() <= 0) {//if no playlist
                    Log.d("TICK_DEBUG","mAudioDataList == null:" + (mAudioDataList == null));
                    Log.v("AudioPlayer", "playAudio mAudioDataList == null");
                    if(mAudioDataList == null) {
                        AppTracker.logDebug(mContext, "debug_emptyList",
                                "playAudio():mAudioDataList = null");
                    }else{
                        Log.d("TICK_DEBUG","mAudioDataList.getAudioDataList().size():" + mAudioDataList.getAudioDataList().size());
                        AppTracker.logDebug(mContext,"debug_emptyList",
                                "playAudio():mAudioDataList.getAudioDataList().size() <= 0");
                    }
                    emptyList();
                } else {
                    // Wraps any advance so the index stays below the list size.
                    sPlayIndex = sPlayIndex % mAudioDataList.getAudioDataList().size();//this index will not large than list size

                    for(int i = 0; i < mAudioDataList.getAudioDataList().size(); i++){
                        RalnovikDebug.LogD("CheckPlay","Audio [" + i + "]" + mAudioDataList.getAudioDataList().get(i).getValue());//print now playing list
                    }
                }

                // With no list, the index is forced to 0.
                if(mAudioDataList == null || sPlayIndex >= mAudioDataList.getAudioDataList().size()){
                    sPlayIndex = 0;
                }

                RalnovikDebug.LogD("CheckPlay","sPlayIndex:" + sPlayIndex);
                try {
                    audioData = mAudioDataList.getAudioDataList().get(sPlayIndex);//pick a audio to play
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (audioData == null) {
                    Log.v("AudioPlayer", "playAudio audioData == null");
                    RalnovikDebug.LogD(TAG,"audioData == null");
                    AppTracker.logDebug(mContext,"debug_emptyList",
                            "playAudio():audioData == null");
                    emptyList();
                    return;
                }

                // Outside the playlist's start and end window nothing plays and the empty state is
                // published; the completion chain stops here until play or resume runs again.
                if (!DateTimeUtils.
                        isInPlayPeriod(mAudioDataList.getStartTime(), mAudioDataList.getEndTime(), "")) {

                    Calendar c = Calendar.getInstance();
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);
                    String msg = "[playAudio():isInPlayPeriod false] start:" + mAudioDataList.getStartTime() +
                            ",end:" + mAudioDataList.getEndTime() +
                            ",currentHour:"+ hour + ",currentMinute:" + minute;

                    String jsonData = DataManager.sDataCurrent.sJsonData;
                    Log.v(TAG,msg);
                    Log.v(TAG,jsonData);
                    emptyList();

                    RalnovikDebug.LogD(TAG,"isInPlayPeriod Fail:" + mAudioDataList.getStartTime()
                            + ", " + mAudioDataList.getEndTime());
                    return;
                }

                // In random mode the random pick replaces the indexed item, while sPlayIndex still
                // advances and is the index reported.
                if(mAudioDataList.getPlayMode().equals("random")){//if random, get a random audio from the playlist
                    if(sRandomAudios == null || sRandomAudios.size() == 0){
                        sRandomAudios = new ArrayList<>();
                        for(int i = 0; i < mAudioDataList.getAudioDataList().size(); i++){
                            sRandomAudios.add(mAudioDataList.getAudioDataList().get(i));
                        }
                    }

                    // Keeping the same item lets onPrepared seek to the saved position.
                    if (fromAnnouncement && sLastAudioPosition > 0 && sRandomAudio != null) {//the pause audio should continue
                        audioData = sRandomAudio;
                    }else{
                        sRandomAudio = mAudioDataList.getRandomData(sRandomAudios);
                        audioData = sRandomAudio;
                    }
                }

                if (audioData != null) {
                    RalnovikDebug.LogD(TAG,"audioData != null");
                    // The name and index are published before preparing; the callback's onPlay
                    // comes later, from onPrepared.
                    if (audioData.getAudioType().equals("resource")) {

                        RalnovikDebug.LogD(TAG,"AudioData.TYPE_RESOURCE");
                        AudioData.sCurrentAudio =
                                MediaUtil.getAudioNameById(Integer.parseInt(audioData.getValue()));
                        AudioData.sCurrentAudioIndex = sPlayIndex;
                        String audioPath = getAudioPath(audioData);
                        // A missing file is only logged; the empty-path check below is what skips
                        // an item.
                        if(!(new File(audioPath)).exists()){
                            RalnovikDebug.LogD(TAG,audioPath + " Not exist");
                        }

                        if (!TextUtils.isEmpty(audioPath)){
                            if (mMediaPlayer != null) {
                                mMediaPlayer.release();
                                mMediaPlayer = null;
                            }
                            // A new player for each item keeps listeners from a released player
                            // from firing again.
                            mMediaPlayer = new MediaPlayer();
                            try {

                                mMediaPlayer.setDataSource(audioPath);
                                // On completion the saved position is cleared, the played count
                                // rises and the list advances; that next playAudio may play a
                                // music_ends announcement first.
                                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        Log.d(TAG,"mMediaPlayer.onCompletion()");
                                        if (mp != null) {
                                            try {
                                                if (mp.isPlaying()) {
                                                    mp.stop();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            mp.release();
                                            mMediaPlayer.release();
                                            mMediaPlayer = null;
                                            System.gc();
                                        }
                                        sIsInPlay=false;
                                        sLastAudioPosition = 0;
                                        RalnovikDebug.LogD(TAG, "onCompletion play");
                                        sPlayedAudioCount++;

                                        playAudio(true, false);
                                    }
                                });

                                RalnovikDebug.LogD(TAG,"mMediaPlayer.start()");
                                mMediaPlayer.setOnPreparedListener(AudioPlayer.this);//When prepared, start to play
                                // Preparation runs in the background; onPrepared seeks, starts
                                // playback and reports.
                                mMediaPlayer.prepareAsync();

                            } catch (Exception e) {
                                Log.d(TAG, "Error:" + e.getMessage());
                                e.printStackTrace();
                                // A failed setup clears the saved position and goes on to the next
                                // item, once round the list at most.
                                sLastAudioPosition = 0;
                                sIsInPlay = false;
                                // With four items that all fail, the count goes 1, 2 and 3 with a
                                // retry each time, and stops at 4, so each item is tried once.
                                if (++sFailedCount < mAudioDataList.getAudioDataList().size()) {
                                    playAudio(true, false);
                                }
                            }
                        }else{
                            RalnovikDebug.LogD(TAG,"File not exist play");
                            sLastAudioPosition = 0;
                            playAudio(true, false);//go to next
                        }
                    } else if (audioData.getAudioType().equals("text")) {//TTS
                        RalnovikDebug.LogD(TAG,"AudioData.TYPE_TEXT");

                        if(mRalnovikTTS == null) {
                            mRalnovikTTS = RalnovikTTS.getInstance(mContext);
                        }
                        Log.d(TAG,"Play TTS");

                        // A new listener for each item; its completion advances the list like the
                        // MediaPlayer completion does.
                        mRalnovikTTS.setSynthesizerListener(new SynthesizerListener() {

                            @Override
                            public void onSpeakBegin() {
                                Log.d(TAG,"TTS onSpeakBegin");
                            }

                            @Override
                            public void onSpeakPaused() {
                                Log.d(TAG,"TTS onSpeakPaused");
                            }

                            @Override
                            public void onSpeakResumed() {
                                Log.d(TAG,"TTS onSpeakResumed");
                            }

                            @Override
                            public void onSpeakProgress(int percent, int beginPos, int endPos) {
                            }

                            @Override
                            public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
                                Log.d(TAG,"TTS onBufferProgress");
                            }

                            // The engine is torn down after each item and fetched again through
                            // RalnovikTTS.getInstance for the next one.
                            @Override
                            public void onCompleted(SpeechError error) {
                                Log.d(TAG,"TTS onCompleted");
                                sPlayedAudioCount++;
                                sIsInPlay=false;
                                mRalnovikTTS.deinit();
                                mRalnovikTTS = null;
                                sLastAudioPosition = 0;
                                RalnovikDebug.LogD(TAG,"onEvent play() ");
                                playAudio(true, false);
                            }

                            @Override
                            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
                                Log.d(TAG,"TTS onEvent arg0:" + eventType);
                            }
                        });

                        if(mAudioCallback != null){
                            mAudioCallback.onPlay(audioData.getValue(), sPlayIndex);
                        }

                        AudioData.sCurrentAudio = audioData.getValue();
                        AudioData.sCurrentAudioIndex = sPlayIndex;

                        try{
                            // Waits one second, still holding this instance's lock, before
                            // speaking.
                            Thread.sleep(1000);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        mRalnovikTTS.play(audioData.getValue());
                        sIsInPlay=true;
                        // Speech has begun, so the run of failures is cleared.
                        sFailedCount = 0;
                    }
                }
            }
        }
    }

    /**
     * Keeps entries whose awake type matches and which are in their play period, and picks the one
     * whose DateTimeUtils.getStartTime is latest. Negative start values are skipped, and on a tie
     * the earlier entry wins because the comparison is strict. For example, starts of 300 and 500
     * pick the entry with 500. It never returns null; the list holds zero or one entry.
     */
    private ArrayList<Announcement> getCurrentAnnouncementList(String type){
        synchronized (this) {
            ArrayList<Announcement> list = new ArrayList<>();
            int availableIndex = -1;
            long withinTime = -1;
            if(mAnnouncementList != null && mAnnouncementList.size() > 0) {
                Log.d("AnnDebug", "mAnnouncementList size:" + mAnnouncementList.size());
                for (int i = 0; i < mAnnouncementList.size(); i++) {
                    Announcement item = mAnnouncementList.get(i);

                    //Awake type must match the requested type, in the play period
                    if (item.getAwakeType().equals(type)
                            && DateTimeUtils.isInPlayPeriod(item.getStartTime(),
                            item.getEndTime(), item.getAwakeType())) {
                        Log.d("AnnDebug", "i:" + item.getStartTime());
                        long temp = DateTimeUtils.getStartTime(item.getStartTime());
                        if(temp >= 0 && temp > withinTime){//choose the one with the latest start time
                            Log.d("AnnDebug","Ann Index:" + i);
                            availableIndex = i;
                            withinTime = temp;
                        }
                    }
                }
            }
            if (availableIndex > -1) {
                list.add(mAnnouncementList.get(availableIndex));
            }
            return list;
        }
    }

    /**
     * Returns the first entry in its play period, of any awake type, or null if there is none.
     */
    private Announcement getCurrentAnnouncement(){
        synchronized (this) {
            if (mAnnouncementList != null && mAnnouncementList.size() > 0) {
                for (int i = 0; i < mAnnouncementList.size(); i++) {
                    Announcement item = mAnnouncementList.get(i);
                    if (DateTimeUtils.isInPlayPeriod(item.getStartTime(),
                            item.getEndTime(), item.getAwakeType())) {
                        return mAnnouncementList.get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Play a audio then go to next
     * @param data AudioData
     * @param isInterrupt whether this ann has interrupted another ann
     */
    public synchronized void playAnnouncement(AudioData data, final boolean isInterrupt) {
        if (data != null) {
            // Makes onPrepared skip the seek to the playlist's saved position; playAudio clears it
            // again.
            sIsAnnouncementMode = true;
            if (data.getAudioType().equals("resource")) {
                String audioPath = getAudioPath(data);
                if(!(new File(audioPath)).exists()){
                    RalnovikDebug.LogD(TAG,audioPath + " Not exist");
                }
                if (!TextUtils.isEmpty(audioPath)) {
                    if (mMediaPlayer != null) {
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                    // Releasing the old player here drops the interrupted track, so its position
                    // must already be saved by pause(true).
                    mMediaPlayer = new MediaPlayer();
                    try {
                        mMediaPlayer.setDataSource(audioPath);
                        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if (mp != null) {
                                    try {
                                        if (mp.isPlaying()) {
                                            mp.stop();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    mp.release();
                                    mMediaPlayer.release();
                                    mMediaPlayer = null;
                                    System.gc();
                                }
                                sIsInPlay = false;

                                // On completion, control goes back to the playlist as an
                                // announcement return.
                                goNextStage(isInterrupt);

                            }
                        });
                        // onPrepared then reports AudioData.sCurrentAudio and sPlayIndex, which
                        // this method does not change, so the interrupted track's name is the one
                        // reported.
                        mMediaPlayer.setOnPreparedListener(AudioPlayer.this);
                        mMediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If the player cannot be set up, the announcement is skipped and the
                        // playlist goes on.
                        goNextStage(isInterrupt);
                    }
                } else {
                    RalnovikDebug.LogD(TAG,audioPath + "playAnnouncement Not exist Play");
                    goNextStage(isInterrupt);
                }
            } else if (data.getAudioType().equals("text")) {

                // Speech completion calls playAudio(false, true) directly, so the playlist resumes
                // or advances according to the saved position.
                if(mRalnovikTTS == null) {
                    mRalnovikTTS = RalnovikTTS.getInstance(mContext);
                }

                mRalnovikTTS.setSynthesizerListener(new SynthesizerListener() {

                    @Override
                    public void onSpeakBegin() {

                    }

                    @Override
                    public void onSpeakPaused() {

                    }

                    @Override
                    public void onSpeakResumed() {

                    }

                    @Override
                    public void onSpeakProgress(int percent, int beginPos, int endPos) {

                    }

                    @Override
                    public void onBufferProgress(int percent, int beginPos, int endPos, String info) {

                    }

                    @Override
                    public void onCompleted(SpeechError error) {
                        sIsInPlay=false;
                        mRalnovikTTS.deinit();
                        mRalnovikTTS = null;
                        playAudio(false, true);
                    }

                    @Override
                    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

                    }
                });

                try{
                    Thread.sleep(1000);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Checked again because the engine field is static and is set to null by pause and
                // by completion.
                if(mRalnovikTTS != null) {
                    mRalnovikTTS.play(data.getValue());
                }
                sIsInPlay = true;
            }
        }else{
            // A null announcement item goes straight back to the playlist.
            goNextStage(isInterrupt);
        }
    }

    /**
     * Hands control back to the playlist as an announcement return; playAudio then uses
     * sLastAudioPosition to choose between resuming and advancing.
     */
    private void goNextStage(boolean isInterrupt){
        playAudio(false, true);
    }

    /**
     * Returns an empty path for null or non-resource data; a non-numeric resource value makes
     * Integer.parseInt throw.
     */
    private String getAudioPath(AudioData data){
        String audioPath = "";

        if (data != null && data.getAudioType().equals("resource")) {
            audioPath = MediaUtil.getAudioPathById(Integer.parseInt(data.getValue()));
        }
        return audioPath;
    }

    /**
     * The pause flag is set first, so any completion that arrives next makes playAudio do nothing;
     * this pause reports onStop to the callback.
     */
    public void pauseByUser(){
        sIsPause = true;
        pauseAnnouncement();
        pause(false);
    }

    /**
     * Pause the main media playlist
     * @param stopTTS when true, the callback is not notified of the stop
     */
    public void pause(boolean stopTTS) {
        // Marked as not playing before anything else, whichever branch runs.
        AudioData.sIsAudioPlaying = false;
        if (mMediaPlayer != null && mediaPlayerIsPlaying()) {
            mMediaPlayer.pause();
            // Saved in milliseconds so a later prepare can seek back to it.
            sLastAudioPosition = mMediaPlayer.getCurrentPosition();
            // For example, a 180000 ms track paused at 180000 saves 0, so an announcement return
            // moves on to the next track.
            if (mMediaPlayer.getDuration() <= sLastAudioPosition) {//if pause at the end of the audio, set it to zero
                sLastAudioPosition = 0;
            }
            if (!stopTTS) {
                if (mAudioCallback != null) {
                    mAudioCallback.onStop();
                }
            }
        } else {//if pause when player's not playing
            sLastAudioPosition = 0;
        }
        // Speech stops too: it cannot be resumed, so resuming says the item again.
        if (mRalnovikTTS != null) {
            mRalnovikTTS.deinit();
            mRalnovikTTS = null;
        }
        // Cleared so that play() or resume can start something again.
        sIsInPlay = false;
    }

    /**
     * Resume the playlist, continue playing the last audio from last point
     */
    public void resume() {
        // Arms announcements, so the playAudio reached below may play a due music_ends
        // announcement instead.
        startAnnouncement();

        sIsPause = false;
        AudioData.sIsAudioPlaying = true;
        // A paused player that still exists is started in place, without preparing again.
        if (mMediaPlayer != null && !mediaPlayerIsPlaying()) {//if player not playing
            sIsInPlay=true;

            // The position comes from the player itself, not from sLastAudioPosition.
            int pausePoint = mMediaPlayer.getCurrentPosition();
            if(pausePoint > 0){//if want to roll back to last pause point, use this method
                mMediaPlayer.seekTo(pausePoint);
            }
            try {
                mMediaPlayer.start();

                if(mAudioCallback != null){
                    mAudioCallback.onPlay(AudioData.sCurrentAudio, sPlayIndex);
                }

                RalnovikDebug.LogD(TAG,"play resume to " + pausePoint);
            } catch (Exception e) {
                RalnovikDebug.LogD(TAG,e.getMessage());
                e.printStackTrace();
            }

        } else{//if player hasn't been created yet, create a new and play current audio
            // Marked as playing before playAudio picks the item at the current index.
            sIsInPlay = true;
            RalnovikDebug.LogD(TAG,"resume else play() ");
            playAudio();
        }

    }

    /**
     * False when there is no player or its state rejects isPlaying; speech is not counted.
     */
    public boolean isPlay(){

        return mMediaPlayer != null && mediaPlayerIsPlaying();
    }

    /**
     * Shared by playlist items and announcements. It seeks only for a playlist item whose saved
     * position is shorter than its duration, arms announcements again, and clears the failure
     * count.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        RalnovikDebug.LogD(TAG,"onPrepared");
        startAnnouncement();
        if(!sIsAnnouncementMode && sLastAudioPosition > 0){//play this audio from last pause point
            if(mp.getDuration() > sLastAudioPosition){
                mp.seekTo(sLastAudioPosition);
            }
        }
        mp.start();
        if(mAudioCallback != null){
            mAudioCallback.onPlay(AudioData.sCurrentAudio, sPlayIndex);
        }
        AudioData.sIsAudioPlaying = true;
        sIsInPlay=true;
        sFailedCount = 0;
    }

    /**
     * Returns false instead of failing when there is no player or isPlaying throws
     * IllegalStateException.
     */
    private boolean mediaPlayerIsPlaying(){
        boolean result = false;
        if(mMediaPlayer != null){
            try{
                result = mMediaPlayer.isPlaying();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The next random pick rebuilds the pool from the whole playlist.
     */
    public void clearRandomAudioList(){
        if(sRandomAudios != null){
            sRandomAudios.clear();
            sRandomAudios = null;
        }
    }
}
