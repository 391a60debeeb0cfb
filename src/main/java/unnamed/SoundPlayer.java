/*
 * Wraps a media Player loaded from a classpath resource, which the constructor creates, realizes
 * and prefetches so that play() can start it with little delay. Each play() call applies the
 * shared static defaultVolume before starting. Any exception from the media API is caught and its
 * message stored in GameCanvas.errorMessage, so nothing propagates. If creation fails, player
 * stays null and play() and stop() return without doing anything.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
	// 全局音量设定
	public static int defaultVolume = 100;

	// 此实例播放用 MediaPlayer
	public Player player;

	// 音量控制
	private VolumeControl volumeControl;

	public SoundPlayer(String location, String type, boolean isLoop)
	{
		try
		{

			// 从资源创建播放器
			player = Manager.createPlayer(getClass().getResourceAsStream(location), type);

			// 状态变为Realized
			player.realize();

			// Prefetch
			// 处理播放
			player.prefetch();

			// 设定循环次数
			if (isLoop)
			{
				// A loop count of -1 makes the player repeat until stop() is called.
				player.setLoopCount(-1);
			}
			else
			{
				player.setLoopCount(1);
			}

			// 取得播放器的音量控制
			volumeControl = (VolumeControl) player.getControl("VolumeControl");

		}
		catch (Exception e)
		{
			GameCanvas.errorMessage = e.getMessage();
		}
	}

	/**
	 * Does nothing if no VolumeControl was obtained, such as when the constructor failed before
	 * fetching it.
	 */
	private void setVolume(int volume)
	{
		if (volumeControl != null)
		{
			volumeControl.setLevel(volume);
		}
	}

	// 播放指定音声
	public final void play()
	{

		// 设定默认音量
		setVolume(SoundPlayer.defaultVolume);

		// 播放器未创建
		if (player == null)
		{
			return;
		}

		try
		{
			player.start();

		}
		catch (Exception e)
		{
			GameCanvas.errorMessage = e.getMessage();
		}

	}

	// BGM停止
	public final void stop()
	{
		// 播放器未创建
		if (player == null)
		{
			return;
		}
		try
		{
			player.stop();
		}
		catch (Exception e)
		{
			GameCanvas.errorMessage = e.getMessage();
		}
	}

	public final void playerUpdate(Player _player, String type, Object obj)
	{
		if (type == PlayerListener.VOLUME_CHANGED)
		{
			System.out.println((new StringBuffer()).append("Volume Changed : ").append(volumeControl.getLevel()).toString());
		}

		return;
	}
}
