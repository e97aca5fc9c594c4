/*
 * Sound settings screen where the user picks one of six sounds (off plus five) for either the room
 * update effect sound or the ringtone, and a vibration flag in the ringtone case. onCreate takes a
 * SoundSettingLogic handed over through LogicManager by an intent id, registers itself as its
 * listener and seeds the logic's pending values from the SQLite system settings. Checkbox and
 * switch handlers only change those pending values; the decision button posts them to the server
 * when they differ. onResume builds a SoundPool for previews and onPause releases it.
 * saveSoundSetting persists the values and, on Android O and later, rebuilds the notification
 * channels.
 */
package com.veldevo.welvorix.android.task.main.tab.others.soundsetting;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.widget.SwitchCompat;

import app.analytics.EventLogger;
import app.db.SqliteWrapper;
import app.base.AppBaseActivity;
import app.soundsetting.BackConfirmRunnable;
import app.callback.SoundSettingView;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.SoundSettingCallback;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.storage.Log;
import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.analytics.FACustomEvent;
import com.veldevo.welvorix.android.gcm.NotificationChannelManager;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.SoundSettingLogic;
import com.veldevo.welvorix.core.logic.SoundSettingLogic.SettingSound;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

/**
 * サウンド設定画面
 */
public class SoundSettingActivity extends AppBaseActivity implements SoundSettingView {
	/**
	 * Handed over in onCreate and shared with the request callback; it holds the mode, the pending
	 * sound index and vibration flag, and the listener that back presses and the decision button
	 * go through.
	 */
	public SoundSettingLogic		logic			= null;
	/**
	 * Recreated in each onResume and released in each onPause, so it exists only while the screen
	 * is in the foreground.
	 */
	public SoundPool				soundPool		= null;
	/**
	 * Sized by RoomUpdateSE, which has six constants; Ringtone also has six with indexes 0 to 5,
	 * so both modes fit. Slot 0 (OFF) is never loaded and keeps 0.
	 */
	public int[]					soundIds		= new int[RoomUpdateSE.values().length];
	/**
	 * The one confirm dialog allowed at a time; it is non-null while shown, and the error and
	 * completion handlers skip showing another.
	 */
	public AlertDialog						dialog18		= null;
	/**
	 * Stream id of the preview that is playing, or -1 when none is.
	 */
	public int						playingStreamId	= -1;

	/**
	 * Settings key is chosen by the mode's ordinal: 0 gives the room update key, 4 the ringtone
	 * key, and any other constant gets null.
	 */
	public static String getSoundPreferenceKey( SoundSettingLogic.SettingSound sound )
	{
		switch ( sound.ordinal() ) {
			case 0:
				return "RoomUpdateSE";
			case 4:
				return "Ringtone";
			default:
				// 未対応
				return null;
		}
	}
	/**
	 * Only ordinal 4 has a vibration key; every other mode gets null.
	 */
	public static String getVibrationPreferenceKey( SoundSettingLogic.SettingSound sound )
	{
		switch ( sound.ordinal() ) {
			case 4:
				return "IncomingVibration";
			default:
				// 未対応
				return null;
		}
	}
	@Override
	public void onBackRequested()
	{
		// With unsaved pending changes, leaving goes through a confirmation run on the UI thread;
		// otherwise the screen closes at once.
		if ( this.logic.isChanged() ) {
			// 確認ダイアログ表示が必要な場合
			runOnUiThread( new BackConfirmRunnable( this ) );
		} else {
			finish();
		}
	}
	@Override
	public int getSoundIndex( SettingSound mode )
	{
		// Stored as a long and narrowed to int; the values used are sound indexes 0 to 5.
		long soundValue = SqliteWrapper.getInstance().getSystemSettingValue(
				getApplicationContext(), getSoundPreferenceKey( mode ) );
		return (int)soundValue;
	}
	@Override
	public boolean dispatchKeyEvent( KeyEvent e )
	{
		// Back key presses are routed to the logic's listener so the unsaved-change check runs.
		// The event is consumed even when no listener is set, so back then does nothing.
		if ( e.getAction() == KeyEvent.ACTION_DOWN && e.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
			// バックキーを押した場合
			SoundSettingView listener = this.logic.listener;
			if ( listener != null ) {
				listener.onBackRequested();
			}
			return true;
		}
		return super.dispatchKeyEvent( e );
	}
	@Override
	public void onRequestStarted()
	{
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// The request may start after the screen has begun closing; no progress dialog is
				// shown then.
				if ( isFinishing() ) {
					return;
				}
				CommonVariable.getInstance().showProgressDialog( SoundSettingActivity.this );
			}
		} );
	}
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_setting_sound );
		// 音設定がなければ終了
		int logicId = getIntent().getIntExtra( "sound_setting_logic", -1 );
		// The logic is unregistered right after lookup, so it can be taken from LogicManager only
		// once.
		if ( logicId != -1 ) {
			logic = (SoundSettingLogic)LogicManager.instance.getLogic( logicId );
			LogicManager.instance.unregisterLogic( logicId );
		}
		// With no logic or mode NONE there is nothing to configure, so the app is reset instead of
		// showing an empty screen.
		if ( this.logic == null || this.logic.soundSettingSetupMode == SettingSound.NONE ) {
			// 設定クラスがない場合
			resetApplication();
			return;
		}
		// 必ず登録
		this.logic.setListener( this );
		// サウンド設定の初期化
		final SettingSound settingSound = logic.soundSettingSetupMode;
		// Ordinal 4 uses the ringtone title; every other mode uses the room update title.
		String title = getString( settingSound.ordinal() != 4
			? R.string.sound_setting_room_update_se_title
				: R.string.sound_setting_ringtone_title );
		// ヘッダーテキストの設定
		setupToolbarWithNavigation( title );
		// サウンドID取得
		long soundId = SqliteWrapper.getInstance().getSystemSettingValue(
				getApplicationContext(), getSoundPreferenceKey( settingSound ) );
		// find returns OFF for an index no constant has, so some checkbox is always checked. For
		// example, stored 3 checks the sound_3 box and sets the pending index to 3.
		int soundIndex = (int)soundId;
		if ( settingSound == SettingSound.ROOM_UPDATE ) {
			CheckBox senChk =
					(CheckBox)findViewById( RoomUpdateSE.find( soundIndex ).checkLayoutId );
			senChk.setChecked( true );
			logic.soundIndexTemp = soundIndex;
		} else {
			CheckBox senChk =
					(CheckBox)findViewById( Ringtone.find( soundIndex ).checkLayoutId );
			senChk.setChecked( true );
			logic.soundIndexTemp = soundIndex;
		}
		// 効果音切り替え以外なら設定
		if ( settingSound == SettingSound.ROOM_UPDATE ) {
			// ルーム効果音の場合はバイブレーションを表示しない
			findViewById( R.id.vibration_row ).setVisibility( View.GONE );
		} else {
			// ルーム効果音以外の場合
			findViewById( R.id.vibration_row ).setVisibility( View.VISIBLE );
			// バイブレーション取得
			boolean vibrationFlg =
					( SqliteWrapper.getInstance().getSystemSettingValue( getApplicationContext(),
							getVibrationPreferenceKey( settingSound ) ) == 1 );
			// The switch and the pending flag start from the stored value, where 1 means on; the
			// room update mode never sets the pending flag here.
			SwitchCompat vibrationSwtich =
					(SwitchCompat)findViewById( R.id.vibration_switch );
			vibrationSwtich.setChecked( vibrationFlg );
			logic.vibrationTemp = ( vibrationFlg );
		}
		// 決定ボタン
		Button decision = (Button)findViewById( R.id.decisionButton );
		decision.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				// Requires onCreate to have set logic; the listener is cleared in onDestroy, which
				// makes a late click do nothing.
				SoundSettingLogic logic = SoundSettingActivity.this.logic;
				if ( logic.listener != null ) {
					if ( !logic.isChanged() ) {
						// 変更がなければ完了
						logic.listener.onSettingCompleted();
					} else {
						// Progress is shown before sending. The body carries the user id, the
						// mode's index, the pending sound and vibration, res_code 1 and the common
						// parameters.
						PostRequest request = RequestFactory.createPostRequest( new SoundSettingCallback( logic ) );
						logic.listener.onRequestStarted();
						JSONObject object = new JSONObject();
						try {
							object.put( "user_id", MainUserData.getInstance().userId );
							object.put( "type", logic.soundSettingSetupMode.index );
							object.put( "sound", logic.soundIndexTemp );
							object.put( "vibration", logic.vibrationTemp );
							object.put( "res_code", 1 );
							VersionCheckListenerManager.addCommonParams( object );
						} catch ( JSONException e ) {
							// A JSONException is rethrown unchecked and ends the click handler, so
							// no request is sent.
							throw new RuntimeException( e );
						}
						( (AsyncPostRequest)request ).execute( ApiEndpoints.SOUND_SETTING, object.toString() );
					}
				}
			}
		} );
	}
	@Override
	public void onDestroy()
	{
		if ( this.logic != null ) {
			// Detaches the activity so results arriving after destruction do not call into it.
			this.logic.setListener( null );
		}
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected( MenuItem aItem )
	{
		// The toolbar's up button takes the same route as the back key.
		if ( aItem.getItemId() == android.R.id.home ) {
			// 戻るを押した場合
			SoundSettingView listener = this.logic.listener;
			if ( listener != null ) {
				listener.onBackRequested();
			}
			return true;
		}
		return super.onOptionsItemSelected( aItem );
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// Previews stop when the screen is left; onResume builds a new pool.
		this.soundPool.release();
		AppCompatDialog dialog = this.dialog18;
		if ( dialog != null ) {
			dialog.dismiss();
			// Clearing the reference lets the next error or completion show a dialog again.
			this.dialog18 = null;
		}
	}
	public void onPlaySound( View view )
	{
		if ( Log.isEnabled() ) {
			Log.warn( SoundSettingActivity.class.getSimpleName(), "onPlaySound" );
		}
		// Any running preview is stopped first, so at most one preview plays at a time.
		if ( this.playingStreamId >= 0 ) {
			this.soundPool.stop( this.playingStreamId );
			this.playingStreamId = -1;
		}
		// サウンド設定からルーム効果音か
		SettingSound settingSe = this.logic.soundSettingSetupMode;
		if ( settingSe == SettingSound.NONE ) {
			// 何もしない
			return;
		} else if ( settingSe == SettingSound.RINGTONE ) {
			// The play button's view id selects the constant; an unknown id falls back to OFF,
			// whose slot in soundIds is 0.
			int layoutId = view.getId();
			Ringtone ringtone = Ringtone.findByPlayLayoutId( layoutId );
			this.playingStreamId = AppUtils.startSound( this.soundPool, this.soundIds[ringtone.index] );
		} else {
			int layoutId = view.getId();
			RoomUpdateSE roomUpdateSE = RoomUpdateSE.findByPlayLayoutId( layoutId );
			this.playingStreamId = AppUtils.playSound( this.soundPool, this.soundIds[roomUpdateSE.index] );
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
		SettingSound settingSe = this.logic.soundSettingSetupMode;
		if ( settingSe == SettingSound.NONE ) {
			return;
		}
		if ( settingSe == SettingSound.RINGTONE ) {
			// Ringtone mode; each constant with a raw resource is loaded at priority 0 and its
			// sound id is stored at the constant's index.
			this.soundPool = AppUtils.createSoundPool( 6, 2 );
			for ( Ringtone ringtone : Ringtone.values() ) {
				if ( ringtone.rawId != 0 ) {
					this.soundIds[ringtone.index] = this.soundPool.load( getApplicationContext(),
							ringtone.rawId, 0 );
				}
			}
		} else {
			this.soundPool = AppUtils.createSoundPool( 6, 5 );
			for ( RoomUpdateSE settingSeItem : RoomUpdateSE.values() ) {
				if ( settingSeItem.rawId != 0 ) {
					this.soundIds[settingSeItem.index] = this.soundPool.load( getApplicationContext(),
							settingSeItem.rawId, 0 );
				}
			}
		}
	}
	/**
	 * Checkboxes act like radio buttons: unchecking is undone and checking one clears the others,
	 * so exactly one stays checked.
	 */
	public void onSelect( View view )
	{
		CheckBox from = (CheckBox)view;
		// チェックが入った場合のみ
		if ( !from.isChecked() ) {
			// チェックは外せない
			from.setChecked( true );
			return;
		}
		// サウンド設定からルーム効果音か
		SettingSound settingSe = this.logic.soundSettingSetupMode;
		if ( settingSe == SettingSound.NONE ) {
			// 何もしない
			return;
		} else if ( settingSe == SettingSound.RINGTONE ) {
			int soundId = view.getId();
			Ringtone ringtone = Ringtone.findByCheckLayoutId( soundId );
			// 他の選択は外す
			for ( Ringtone se : Ringtone.values() ) {
				if ( se != ringtone ) {
					CheckBox other = (CheckBox)findViewById( se.checkLayoutId );
					other.setChecked( false );
				}
			}
			// オフの場合は再生を止める
			if ( ringtone == Ringtone.OFF && this.playingStreamId >= 0 ) {
				this.soundPool.stop( this.playingStreamId );
				this.playingStreamId = -1;
			}
			if ( Log.isEnabled() ) {
				Log.warn( SoundSettingActivity.class.getSimpleName(),
						new StringBuilder().append( "onSelect:" ).append( ringtone.name() )
						.append( "(" ).append( ringtone.index ).append( ")" ).toString() );
			}
			// Only the pending value changes here; it is sent when the decision button is pressed.
			this.logic.soundIndexTemp = ringtone.index;
			// 分析イベントの送信
			EventLogger.logEventWithValue( FACustomEvent.SOUND_CHECK, ringtone.index );
		} else {
			int soundId = view.getId();
			RoomUpdateSE se = RoomUpdateSE.findByCheckLayoutId( soundId );
			// 他の選択は外す
			for ( RoomUpdateSE otherSe : RoomUpdateSE.values() ) {
				if ( otherSe != se ) {
					CheckBox other = (CheckBox)findViewById( otherSe.checkLayoutId );
					other.setChecked( false );
				}
			}
			if ( Log.isEnabled() ) {
				Log.warn( SoundSettingActivity.class.getSimpleName(),
						new StringBuilder().append( "onSelect:" ).append( se.name() )
						.append( "(" ).append( se.index ).append( ")" ).toString() );
			}
			this.logic.soundIndexTemp = se.index;
			// 分析イベントの送信
			EventLogger.logEventWithValue( FACustomEvent.SOUND_CHECK, se.index );
		}
	}
	/**
	 * Only the pending vibration flag is updated; nothing is saved until the decision button.
	 */
	public void onSwitch( View view )
	{
		SwitchCompat vibration = (SwitchCompat)view;
		boolean vibrationFlg = vibration.isChecked();
		if ( Log.isEnabled() ) {
			Log.warn( SoundSettingActivity.class.getSimpleName(), "onSwitch:" );
		}
		this.logic.vibrationTemp = ( vibrationFlg );
	}
	@Override
	public void onConnectionError()
	{
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// The progress dialog from onRequestStarted is closed before the error dialog is
				// shown.
				SoundSettingActivity.dismissDialog( SoundSettingActivity.this );
				if ( isFinishing() ) {
					return;
				}
				// ダイアログ表示中の場合は表示しない
				if ( SoundSettingActivity.this.dialog18 != null ) {
					return;
				}
				SoundSettingActivity.this.dialog18 =
						CommonVariable.getInstance().showConfirmDialog( SoundSettingActivity.this,
								R.string.connection_error_dialog_title,
								R.string.connection_error_dialog_message, new View.OnClickListener()
								{
					@Override
					public void onClick( View aView )
					{
						// Closing the error dialog keeps the screen open so the user can try
						// again.
						SoundSettingActivity.this.dialog18 = null;
					}
				} );
				SoundSettingActivity.this.dialog18.show();
			}
		} );
	}
	@Override
	public void onSettingCompleted()
	{
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// Used both after a successful save and by the decision button when nothing
				// changed.
				SoundSettingActivity.dismissDialog( SoundSettingActivity.this );
				if ( isFinishing() ) {
					return;
				}
				// ダイアログ表示中の場合は表示しない
				if ( SoundSettingActivity.this.dialog18 != null ) {
					return;
				}
				SoundSettingActivity.this.dialog18 =
						CommonVariable.getInstance().showConfirmDialog( SoundSettingActivity.this,
								R.string.sound_setting_completed_dialog_title,
								R.string.sound_setting_completed_dialog_message,
								new View.OnClickListener()
								{
					@Override
					public void onClick( View aView )
					{
						SoundSettingActivity.this.dialog18 = null;
						// Closing the completion dialog also closes the screen.
						SoundSettingActivity.this.finish();
					}
				} );
				SoundSettingActivity.this.dialog18.show();
			}
		} );
	}
	/** 
	 * バイブレーション設定
	 */
	@Override
	public boolean isVibrationEnabled( SettingSound soundSettingSetupMode )
	{
		// True only when the stored value is exactly 1.
		return SqliteWrapper.getInstance().getSystemSettingValue( getApplicationContext(),
				getVibrationPreferenceKey( soundSettingSetupMode ) ) == 1;
	}
	/** 
	 * サウンド・バイブレーション設定の保存
	 */
	@Override
	public void saveSoundSetting( SettingSound soundSettingSetupMode, int soundId, boolean vibrationFlg )
	{
		// 効果音情報更新
		SqliteWrapper.getInstance().setSystemSettingValue( getApplicationContext(),
				getSoundPreferenceKey( soundSettingSetupMode ), soundId );
		// バイブレーション情報更新
		SqliteWrapper.getInstance().setSystemSettingValue( getApplicationContext(),
				getVibrationPreferenceKey( soundSettingSetupMode ), vibrationFlg ? 1L : 0L );
		// A channel's sound cannot be changed once the channel is created, so matching channels
		// are replaced by new ones with a fresh id.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// 通知チャンネルを更新
            Context context = getApplicationContext();
            final String TAG = NotificationChannelManager.class.getSimpleName();
            if ( Log.isEnabled() ) {
                Log.warn( TAG, "updateChannels" );
            }
            NotificationManager mgr = (NotificationManager)context.getSystemService(
                    Context.NOTIFICATION_SERVICE );
            if ( mgr != null ) {
                final List<NotificationChannel> channelList = mgr.getNotificationChannels();
                // For each known channel kind, the first existing channel whose id starts with its
                // prefix is copied to a new id made of the prefix, an underscore and the current
                // time in milliseconds.
                for ( NotificationChannelManager.CHANNEL channel : NotificationChannelManager.CHANNEL.values() ) {
                    for ( NotificationChannel notifyChannel : channelList ) {
                        if ( !notifyChannel.getId().startsWith( channel.idPrefix ) ) {
                            continue;
                        }
                        NotificationChannel newChannel = new NotificationChannel(
                                new StringBuilder().append( channel.idPrefix ).append( '_' )
                                        .append( System.currentTimeMillis() ).toString(),
                                notifyChannel.getName(), notifyChannel.getImportance() );
                        if ( Log.isEnabled() ) {
                            Log.warn( TAG,
                                    new StringBuilder().append( "updateSound id:" )
                                            .append( notifyChannel.getId() ).append( " -> " )
                                            .append( newChannel.getId() ).toString() );
                        }
                        // Copies the old channel's visible settings so that only the id and sound
                        // change.
                        newChannel.setDescription( notifyChannel.getDescription() );
                        newChannel.setShowBadge( notifyChannel.canShowBadge() );
                        newChannel.setLockscreenVisibility(
                                notifyChannel.getLockscreenVisibility() );
                        newChannel.enableLights( notifyChannel.shouldShowLights() );
                        NotificationChannelManager.configureChannelSound( context, channel, newChannel );
                        // The old channel is deleted before the new one is created, so one channel
                        // per kind remains.
                        mgr.deleteNotificationChannel( notifyChannel.getId() );
                        mgr.createNotificationChannel( newChannel );
                        // Only the first matching channel per kind is replaced; further matches
                        // are left as they are.
                        break;
					}
				}
			}
		}
	}
	/**
	 * Closes the progress dialog opened by onRequestStarted.
	 */
	public static void dismissDialog( SoundSettingActivity activity )
	{
		CommonVariable.getInstance().dismissProgressDialog( activity );
	}
    /**
     * Ringtone choices: index is the value stored and sent, the two layout ids tie each constant
     * to its play button and checkbox, and rawId is the sound resource. OFF has no play button or
     * sound.
     */
    public enum Ringtone
			{
		OFF ( 0, 0, R.id.sound_off_check, 0 ), SE_01 ( 1, R.id.sound_1_play,
				R.id.sound_1_check, R.raw.ringtone_01 ), SE_02 ( 2,
				R.id.sound_2_play, R.id.sound_2_check, R.raw.ringtone_02 ), SE_03 (
				3, R.id.sound_3_play, R.id.sound_3_check, R.raw.ringtone_03 ), SE_04 (
				4, R.id.sound_4_play, R.id.sound_4_check, R.raw.ringtone_04 ), SE_05 (
				5, R.id.sound_5_play, R.id.sound_5_check, R.raw.ringtone_05 );

		public int	index;
		public int	playLayoutId;
		public int	checkLayoutId;
		public int	rawId;

		Ringtone( int index, int playLayoutId, int checkLayoutId, int rawId )
		{
			this.index = index;
			this.playLayoutId = playLayoutId;
			this.checkLayoutId = checkLayoutId;
			this.rawId = rawId;
		}

		/**
		 * Lookup by stored index; any index without a match maps to OFF.
		 */
		public static Ringtone find( int index )
		{
			for ( Ringtone settingSe : Ringtone.values() ) {
				if ( settingSe.index == index ) {
					return settingSe;
				}
			}
			return Ringtone.OFF;
		}

		/**
		 * Maps a clicked checkbox id to its constant, falling back to OFF.
		 */
		public static Ringtone findByCheckLayoutId( int id )
		{
			for ( Ringtone settingSe : Ringtone.values() ) {
				if ( settingSe.checkLayoutId == id ) {
					return settingSe;
				}
			}
			return Ringtone.OFF;
		}

		/**
		 * Maps a clicked play button id to its constant, falling back to OFF.
		 */
		public static Ringtone findByPlayLayoutId( int id )
		{
			for ( Ringtone settingSe : Ringtone.values() ) {
				if ( settingSe.playLayoutId == id ) {
					return settingSe;
				}
			}
			return Ringtone.OFF;
		}
	}
    /**
     * Room update sounds, built like Ringtone and sharing its layout ids, so both modes use the
     * same rows and differ only in the sound resources.
     */
    public enum RoomUpdateSE
			{
		OFF ( 0, 0, R.id.sound_off_check, 0 ), SE_01 ( 1, R.id.sound_1_play,
				R.id.sound_1_check, R.raw.room_update_se_01 ), SE_02 ( 2,
				R.id.sound_2_play, R.id.sound_2_check, R.raw.room_update_se_02 ), SE_03 (
				3, R.id.sound_3_play, R.id.sound_3_check, R.raw.room_update_se_03 ), SE_04 (
				4, R.id.sound_4_play, R.id.sound_4_check, R.raw.room_update_se_04 ), SE_05 (
				5, R.id.sound_5_play, R.id.sound_5_check, R.raw.room_update_se_05 );

		public int	index;
		public int	playLayoutId;
		public int	checkLayoutId;
		public int	rawId;

		RoomUpdateSE( int index, int playLayoutId, int checkLayoutId, int rawId )
		{
			this.index = index;
			this.playLayoutId = playLayoutId;
			this.checkLayoutId = checkLayoutId;
			this.rawId = rawId;
		}

		/**
		 * Lookup by stored index; any index without a match maps to OFF.
		 */
		public static RoomUpdateSE find( int index )
		{
			for ( RoomUpdateSE settingSe : RoomUpdateSE.values() ) {
				if ( settingSe.index == index ) {
					return settingSe;
				}
			}
			return RoomUpdateSE.OFF;
		}

		/**
		 * Maps a clicked checkbox id to its constant, falling back to OFF.
		 */
		public static RoomUpdateSE findByCheckLayoutId( int id )
		{
			for ( RoomUpdateSE settingSe : RoomUpdateSE.values() ) {
				if ( settingSe.checkLayoutId == id ) {
					return settingSe;
				}
			}
			return RoomUpdateSE.OFF;
		}

		/**
		 * Maps a clicked play button id to its constant, falling back to OFF.
		 */
		public static RoomUpdateSE findByPlayLayoutId( int id )
		{
			for ( RoomUpdateSE settingSe : RoomUpdateSE.values() ) {
				if ( settingSe.playLayoutId == id ) {
					return settingSe;
				}
			}
			return RoomUpdateSE.OFF;
		}
	}
}
