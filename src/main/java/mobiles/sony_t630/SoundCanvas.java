/*
 * Base canvas that keeps static tables of MMAPI players for iMelody melodies, AMR samples and MIDI
 * music, each filled by a load method that creates, realizes and prefetches a player from a
 * resource and then registers it in a four-entry array. Load methods return the slot index or -1,
 * and the play methods ignore -1, so a failed load just stays silent. Vibration is imitated by two
 * melodies created in the constructor. Samples and vibration share sampleBusyUntil, so a vibration
 * is skipped while a sample is still counted as playing.
 */
package mobiles.sony_t630;

import app.map.Midtown;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public abstract class SoundCanvas extends Canvas
{
	public static boolean musicEnabled = true;
	public static boolean vibrationEnabled = true;
	public static boolean soundEnabled = true;
	
	
	
	protected abstract void drawContent(Graphics g);

	/**
	 * Final, so subclasses draw only through drawContent.
	 */
	public final void paint(Graphics g)
	{
		drawContent( g );
		
	}
	/********************************************** Music ************************************************************/
	protected static Player[] melodyPlayers = new Player[4];
	private static int melodyCount = 0;

	protected static Player[] samplePlayers = new Player[4];
	private static int sampleCount = 0;
	
	protected static Player[] musicPlayers = new Player[4];
	private static int musicCount = 0;
	private static Player vibrationPlayer;
	private static Player softVibrationPlayer;
	

	/**
	 * Each construction recreates both vibration players and overwrites the static fields; if
	 * creation fails they keep their earlier value, which is null at first, and vibrate then
	 * swallows the exception from starting null.
	 */
	public SoundCanvas()
	{
		try
		{
			vibrationPlayer = Manager.createPlayer( samplePlayers.getClass().getResourceAsStream( "/res/vib.im" ), "audio/imelody" );
			vibrationPlayer.realize();
			vibrationPlayer.prefetch();
			softVibrationPlayer = Manager.createPlayer( samplePlayers.getClass().getResourceAsStream( "/res/svib.im" ), "audio/imelody" );
			softVibrationPlayer.realize();
			softVibrationPlayer.prefetch();
		}
		catch( Exception e )
		{
		}
	}


		// time until which the currently started sample is still playing
		private static long sampleBusyUntil = 0;
		
		// vibration is imitated by playing one of two short melodies
		public static final void vibrate( int time, int intensity )
		{
			if( vibrationEnabled )
			{
				// Vibration yields to a sample whose busy window set in playSample has not yet
				// passed.
				if( System.currentTimeMillis() > sampleBusyUntil )
				{
					// The time argument is ignored; intensity 200 picks the strong melody, 100 the
					// soft one.
					Player player = ( intensity >= 150 ) ? vibrationPlayer : softVibrationPlayer;
					try
					{
						player.start();
					}
					catch( Exception e )
					{
					}
				}
			}
		}

		public static final int loadMelody( String path )
		{
			try
			{
				Player plr = Manager.createPlayer( samplePlayers.getClass().getResourceAsStream( path ), "audio/imelody" );
				plr.realize();
				plr.prefetch();
				return registerMelody( plr );
			}
			catch( Exception e )
			{
			}
			return -1;
		}

		public static final void playMelody( int snd, int pan )
		{
			if( soundEnabled && snd != -1 )
			{
				try
				{
					Player plr = melodyPlayers[snd];
					plr.start();
				}
				catch( Exception e )
				{
				}
			}
		}

		protected static final int registerMelody( Player player )
		{
			// Reuses the first null slot below melodyCount before appending; once all four slots
			// are filled, further registrations return -1.
			for( int i=0; i<melodyCount; ++i ) {
				if( melodyPlayers[i] == null )
				{
					melodyPlayers[i] = player;
					return i;
				}
			}
			if( melodyCount >= melodyPlayers.length )
				return -1; // abort
			melodyPlayers[melodyCount] = player;
			return melodyCount++;
		}


		public static int activeSample = -1;
		
		public static final int loadSample( String path )
		{
			try
			{
				Player plr = Manager.createPlayer( samplePlayers.getClass().getResourceAsStream( path ), "audio/amr" );
				plr.realize();
				plr.prefetch();	
				return registerSample( plr );
			}
			catch( Exception e )
			{
			}
			return -1;
		}
		
		public static final void playSample( int snd )
		{
			// Needs activeSample to be -1 and the previous sample's busy window to have passed,
			// otherwise the call is dropped.
			if( soundEnabled && snd != -1 && activeSample == -1
				&& System.currentTimeMillis() > sampleBusyUntil )
			{
				try
				{
					Player plr = samplePlayers[snd];
					plr.start();
					// getDuration is in microseconds: 1,200,000 gives 1200 ms plus a 400 ms gap,
					// so 1600 ms busy; an unknown duration of -1 divides to 0, leaving only the
					// 400 ms gap.
					sampleBusyUntil = System.currentTimeMillis() + (plr.getDuration() / 1000) + 400;
				}
				catch( Exception e )
				{
				}
			}
		}

		protected static final int registerSample( Player player )
		{
			for( int i=0; i<sampleCount; ++i ) {
				if( samplePlayers[i] == null )
				{
					samplePlayers[i] = player;
					return i;
				}
			}
			if( sampleCount >= samplePlayers.length )
				return -1; // abort
			samplePlayers[sampleCount] = player;
			return sampleCount++;
		}

    
		public static final int loadMusic( String path )
		{
			try
			{
				Player plr = Manager.createPlayer( musicPlayers.getClass().getResourceAsStream( path ), "audio/midi" );
				plr.realize();
				plr.prefetch();
				return registerMusic( plr );
			}
			catch( Exception e )
			{
				// Unlike melody and sample loads, a music load failure is shown to the user.
				Midtown.showAlert("loadMusic exception", e.getClass() + " - " + e.getMessage());
			}
			return -1;
		}

		public static final void loopMusic( int mus )
		{
			if( soundEnabled && mus != -1 )
			{
				try
				{
					Player plr = musicPlayers[mus];
					// Only a prefetched player is started, so a track that is already playing is
					// not restarted; loop count -1 repeats it without end.
					if( plr.getState() == Player.PREFETCHED )
					{
						plr.setLoopCount(-1);
						plr.start();
					}
				}
				catch( Exception e )
				{
					Midtown.showAlert("Music exception", e.getClass() + " - " + e.getMessage());
				}
			}
		}
		public static final void stopMusic( int mus )
		{
			// Does not check soundEnabled, so music can still be stopped after sound is switched
			// off.
			if( mus != -1 )
			{
				try
				{
					Player plr = musicPlayers[mus];
					if(plr!=null)
					{
						plr.stop();
					}
				}
				catch( Exception e )
				{
					Midtown.showAlert("stopMusic exception", e.getClass() + " - " + e.getMessage());
				}
			}
		}

		protected static final int registerMusic( Player player )
		{
			for( int i=0; i<musicCount; ++i ) {
				if( musicPlayers[i] == null )
				{
					musicPlayers[i] = player;
					return i;
				}
			}
			if( musicCount >= musicPlayers.length )
				return -1; // abort
			musicPlayers[musicCount] = player;
			return musicCount++;
		}

}
