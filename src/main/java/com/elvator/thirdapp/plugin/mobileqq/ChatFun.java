/*
 * Names the chat-screen actions a QQ task can be asked to run.
 */
package com.elvator.thirdapp.plugin.mobileqq;

/**
 * QQ聊天界面的功能
 */
public enum ChatFun {
	browseNewMsg, toLastMsg, toRedPacket, toTransferAccount, voiceCall, videoCall, sendFile, toPoke,
	toVoiceRecord, toVoiceTalkback, toVoiceChange, shortVideo, groupFile
}
