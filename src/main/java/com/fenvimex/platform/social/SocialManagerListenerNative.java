package com.fenvimex.platform.social;

import java.util.List;

/**
 * SNSから操作する結果を受け取るクラスです。
 */
public class SocialManagerListenerNative implements SocialManager.Listener {
	
	/**
	 * Called when login completes. The methods here are JNI natives, so the native library must be
	 * loaded before any callback fires, or the call throws UnsatisfiedLinkError. Failure reports
	 * from SocialManagerInterface pass a null manager and null userInfo.
	 */
	@Override
	public native void onLoginCompleted(SocialManager manager, SocialManager.ResultCode code, SocialManager.UserInfo userInfo);
	
	/**
	 * ログアウトが完了した際に呼び出されます
	 *
	 * @param code 成功、失敗などのステータス
	 */
	@Override
	public native void onLogoutCompleted(SocialManager manager, SocialManager.ResultCode code);
		
	/**
	 * フレンド取得が完了した際に呼び出されます
	 *
	 * @param friendList フレンド一覧
	 * @param code 成功、失敗などのステータス
	 */
	@Override
	public native void onFriendListCompleted(SocialManager manager, SocialManager.ResultCode code, List<SocialManager.UserInfo> friendList);

	/**
	 * フィード投稿が完了した際に呼び出されます
	 *
	 * @param code 成功、失敗などのステータス
	 */
	@Override
	public native void onPublishFeedCompleted(SocialManager manager, SocialManager.ResultCode code);

	/**
	 * フレンド招待が完了した際に呼び出されます
	 *
	 * @param manager マネージャー
	 * @param code ステータスコード
	 * @param invite 招待情報
	 */
	@Override
	public native void onInviteUserCompleted(SocialManager manager, SocialManager.ResultCode code, SocialManager.InviteInfo invite);

	/**
	 * 招待リスト取得完了時に呼び出されます
	 * @param manager マネージャー
	 * @param code ステータスコード
	 * @param inviteList 招待リスト
	 */
	@Override
	public native void onInviteListCompleted(SocialManager manager, SocialManager.ResultCode code, List<SocialManager.InviteInfo> inviteList);

	/**
	 * 招待状削除完了時に呼び出されます
	 * @param manager マネージャー
	 * @param code ステータスコード
	 */
	@Override
	public native void onRemoveInviteCompleted(SocialManager manager, SocialManager.ResultCode code);
}
