package com.galretia.dataoutputs.tools;

import com.galretia.basetype.DeviceMediaConfig;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.Stream;
import com.galretia.exceptions.ExceptionCantTransformStream;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.Base64;
import com.galretia.utils.CommandLineArgs;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.OutputType;
import com.galretia.utils.ProcessExec;
import com.galretia.utils.ProcessExecAdapter;
import com.galretia.utils.SystemProperties;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Classe utilitaire qui représente une instance de l'application FFMpeg
 * Cette instance permet d'effectuer le transcodage d'une source audio et/ou vidéo vers un format donné
 * 
 */
public final class FFmpegTransformerTool implements IStreamTransformerTool
{
	/**
	 * Pause between delete attempts in cleanupFile. With MAXWAITLOOP at 5, a locked file is
	 * retried for at most about 50 ms.
	 */
	private static final int WAITTIME					= 10;						// Temps d'attente en milliseconde si le fichier de destination est toujours bloqué
	private static final int DECIMALFACTOR 			= 10;				// Base décimale
	private static final int THOUSAND 				= 1000;			// Facteur 10^3
	private static final int MAXWAITLOOP				= 5;						// Valeur de la boucle d'attente	
	private static final boolean DEBUG 				= false;			// true si on souhaite que l’utilisateur soit notifié des traces
	private static final int FREQUENCYSMV			= 22050;			// Fréquence du son pour le format SMV
	private static final int FREQUENCYSMV2			= 11025;			// Fréquence du son pour le format SMV2
	private static final int SHIFT8					= 8;					// Opérateur de bits  (8)
	private static final int SHIFT16					= 16;					// Opérateur de bits  (16)
	private static final int SHIFT24					= 24;					// Opérateur de bits  (24)
	private static final int MASKFF					= 255;				// Opérateur de bits  (0xFF)
	private static final int OFFSETSIZE1			= 4;
	private static final int OFFSETSIZE2			= 5;
	private static final int OFFSETSIZE3			= 6;
	private static final int OFFSETSIZE4			= 7;
	private static final int OFFSETDSIZE1			= 86;
	private static final int OFFSETDSIZE2			= 87;
	private static final int OFFSETDSIZE3			= 88;
	private static final int OFFSETDSIZE4			= 89;
	private static final int OFFSETSMV2SIZE1		= 56;
	private static final int OFFSETSMV2SIZE2		= 57;
	private static final int OFFSETSMV2SIZE3		= 58;
	private static final int OFFSETSMV2SIZE4		= 59;		
	private static final int ADDSIZE					= 82;
	private static final int ADDSIZESMV2			= 52;
	private static final int MP3128K					= 128;
	/**
	 * Ascending table used by the MP3 branch of getOptionFromType, which picks the largest entry
	 * not above the requested rate.
	 */
	private static final int[] MP3BITRATES			= { 32, 64, 96, 128, 160, 192, 256, 320 };

	/**
	 * Header written ahead of the zero padding when the source has no audio for SMV. Only the
	 * bytes at OFFSETSIZE1..4 and OFFSETDSIZE1..4 are changed at run time, and they are rewritten
	 * in place on every such call.
	 */
	private static final byte[] BUFFERSMV = {	
		0x52,0x49,0x46,0x46,0x00,0x00,0x00,0x00,0x57,0x41,0x56,0x45,0x66,0x6d,0x74,0x20,
		0x32,0x00,0x00,0x00,0x02,0x00,0x02,0x00,0x22,0x56,0x00,0x00,0x22,0x56,0x00,0x00,
		0x00,0x08,0x04,0x00,0x20,0x00,(byte)0xf4,0x07,0x07,0x00,0x00,0x01,0x00,0x00,0x00,0x02,
		0x00,(byte)0xff,0x00,0x00,0x00,0x00,(byte)0xc0,0x00,0x40,0x00,(byte)0xf0,0x00,0x00,0x00,(byte)0xcc,0x01,
		0x30,(byte)0xff,(byte)0x88,0x01,0x18,(byte)0xff,0x66,0x61,0x63,0x74,0x04,0x00,0x00,0x00,0x00,0x00,
		0x00,0x00,0x64,0x61,0x74,0x61,0x00,0x00,0x00,0x00
		};
	/**
	 * Same use as BUFFERSMV for SMV2. Its run-time size fields are at OFFSETSIZE1..4 and
	 * OFFSETSMV2SIZE1..4.
	 */
	private static final byte[] BUFFERSMV2 = {	
		0x52,0x49,0x46,0x46,0x00,0x00,0x00,0x00,0x57,0x41,0x56,0x45,0x66,0x6d,0x74,0x20,
		0x14,0x00,0x00,0x00,0x11,0x00,0x02,0x00,0x11,0x2B,0x00,0x00,0x40,0x1F,0x00,0x00,
		0x00,0x04,0x04,0x00,0x02,0x00,(byte)0xf9,0x03,0x66,0x61,0x63,0x74,0x04,0x00,0x00,0x00,
		0x00,0x00,0x00,0x00,0x64,0x61,0x74,0x61,0x00,0x00,0x00,0x00
		};

	/**
	 * Paramètres de ligne de commande 
	 */	
	private CommandLineArgs cmdline;

	/**
	 * Traitement SMV
	 * 
	 *  @param cmdline args
	 *  @param targetContainer conteneur cible 
	 *  @param targetReference ressource cible
	 *  @param progressIndicator indicateur de déroulement du batch
	 *  @param mediaFileInfo information du média  
	 *  @param deviceMediaConfig informations de qualification du fichier
	 *  @return vrai si réussite du traitement
	 */	
	private boolean doTransformSMV(final CommandLineArgs cmdline, final MediaFileContainer targetContainer, 
					final String targetReference, final ProgressIndicator progressIndicator, 
					final MediaFileContainer mediaFileInfo, final DeviceMediaConfig deviceMediaConfig) 
	{
		// The output is built in two passes: an audio part, then a video part. The two parts are
		// joined into targetReference in that order.
		String tmpAudioReference = null;
		String tmpVideoReference = null;
		// Each pass extends its own clone, so both keep the shared "-y -i source" prefix without
		// picking up the other pass's options.
		final CommandLineArgs cmdlineAudio = (CommandLineArgs)cmdline.clone();
		final CommandLineArgs cmdlineVideo = (CommandLineArgs)cmdline.clone();
		// Fichiers temporaires 
		tmpAudioReference = FileHelper.changeFileExtension(targetReference, "audio") + ".smv";
		tmpVideoReference = FileHelper.changeFileExtension(targetReference, "video") + ".smv";
		
		// Extraction du flux audio uniquement
		if (mediaFileInfo.getAudioCodec() != null) 
		{
			getOptionFromType(cmdlineAudio, "SMVAUDIO", targetContainer, mediaFileInfo, deviceMediaConfig);
			cmdlineAudio.appendArg(Base64.encodeString(tmpAudioReference));
			if (!execFFmpegTransformer(cmdlineAudio, tmpAudioReference, progressIndicator, mediaFileInfo))
			{
				cleanupFile(tmpAudioReference);
				return false;
			}
		}
		else
		{
			// Without an audio codec, an equivalent audio part is written by hand: the header
			// followed by one zero byte per unit of duration.
			int size;
			int remaining;

			FileOutputStream fouts = null;
			boolean error = false;
			
			try
			{
				// Calcul de la durée
				size = (int)(mediaFileInfo.getStreamDuration()*FREQUENCYSMV);
				BUFFERSMV[OFFSETDSIZE1] = (byte)(size & MASKFF);
				BUFFERSMV[OFFSETDSIZE2] = (byte)((size >> SHIFT8) & MASKFF);
				BUFFERSMV[OFFSETDSIZE3] = (byte)((size >> SHIFT16) & MASKFF);
				BUFFERSMV[OFFSETDSIZE4] = (byte)((size >> SHIFT24) & MASKFF);
				// The OFFSETSIZE field holds the data count plus ADDSIZE, for example 220500 + 82
				// = 220582. The value is restored right after, so remaining is the data count
				// alone.
				size += ADDSIZE;
				BUFFERSMV[OFFSETSIZE1] = (byte)(size & MASKFF);
				BUFFERSMV[OFFSETSIZE2] = (byte)((size >> SHIFT8) & MASKFF);
				BUFFERSMV[OFFSETSIZE3] = (byte)((size >> SHIFT16) & MASKFF);
				BUFFERSMV[OFFSETSIZE4] = (byte)((size >> SHIFT24) & MASKFF);
				size -= ADDSIZE;
				remaining = size;
				
				// Création du fichier audio équivalent
				fouts = new FileOutputStream(tmpAudioReference);
				fouts.write(BUFFERSMV);
				byte[] tmpbuffer = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
				// Padding goes out in 8-byte chunks, with the tail written separately. For
				// example, 220500 is 27562 chunks plus 4 bytes. A zero or negative count writes
				// only the header.
				while (remaining >= tmpbuffer.length)
				{
					fouts.write(tmpbuffer);
					remaining -= tmpbuffer.length;
				}
				if (remaining > 0) fouts.write(tmpbuffer, 0, remaining);
			}
			catch (IOException ioe)
			{
				error = true;
			}
			finally
			{
				if (fouts != null) 
				{
					try 
					{
						fouts.close();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			}
			// The error flag is checked after the stream is closed, so the partial file can be
			// deleted.
			if (error) 
			{
				cleanupFile(tmpAudioReference);
				return false;
			}
		}
		// Extraction du flux vidéo 
		getOptionFromType(cmdlineVideo, targetContainer.getName(), targetContainer, mediaFileInfo, deviceMediaConfig);
		cmdlineVideo.appendArg(Base64.encodeString(tmpVideoReference));
		if (!execFFmpegTransformer(cmdlineVideo, tmpVideoReference, progressIndicator, mediaFileInfo))
		{
			cleanupFile(tmpAudioReference);
			cleanupFile(tmpVideoReference);
			return false;
		}
		
		try 
		{
			// The audio part must be copied first: copyAppend puts the video bytes after it.
			// Temporary files are removed only once both copies have succeeded.
			FileHelper.copy(tmpAudioReference, targetReference);
			FileHelper.copyAppend(tmpVideoReference, targetReference);
			FileHelper.fileDelete(tmpAudioReference);
			FileHelper.fileDelete(tmpVideoReference);
		} 
		catch (IOException e) 
		{
			// On any copy failure, all three files are removed so that no partial output remains.
			cleanupFile(tmpAudioReference);
			cleanupFile(tmpVideoReference);
			cleanupFile(targetReference);
			return false;			
		}
		return true;
	}
	
	/**
	 * Traitement SMV2
	 * 
	 *  @param cmdline args
	 *  @param targetContainer conteneur cible 
	 *  @param targetReference ressource cible
	 *  @param progressIndicator indicateur de déroulement du batch
	 *  @param mediaFileInfo information du média  
	 *  @param deviceMediaConfig informations de qualification du fichier
	 *  @return vrai si réussite du traitement
	 */	
	private boolean doTransformSMV2(final CommandLineArgs cmdline, final MediaFileContainer targetContainer, 
								final String targetReference, final ProgressIndicator progressIndicator, 
								final MediaFileContainer mediaFileInfo, final DeviceMediaConfig deviceMediaConfig) 
	{
		// Same two-pass flow as doTransformSMV, using the SMV2AUDIO options and the SMV2 header.
		String tmpAudioReference = null;
		String tmpVideoReference = null;
		final CommandLineArgs cmdlineAudio = (CommandLineArgs)cmdline.clone();
		final CommandLineArgs cmdlineVideo = (CommandLineArgs)cmdline.clone();
		
		// Fichiers temporaires 
		tmpAudioReference = FileHelper.changeFileExtension(targetReference, "audio") + ".smv";
		tmpVideoReference = FileHelper.changeFileExtension(targetReference, "video") + ".smv";
		
		// Extraction du flux audio uniquement
		if (mediaFileInfo.getAudioCodec() != null) 
		{
			getOptionFromType(cmdlineAudio, "SMV2AUDIO", targetContainer, mediaFileInfo, deviceMediaConfig);
			cmdlineAudio.appendArg(Base64.encodeString(tmpAudioReference));
			if (!execFFmpegTransformer(cmdlineAudio, tmpAudioReference, progressIndicator, mediaFileInfo)) 
			{
				cleanupFile(tmpAudioReference);
				return false;
			}
		}
		else
		{
			int size;
			int remaining;

			FileOutputStream fouts = null;
			boolean error = false;
			try
			{
				// Calcul de la durée
				size = (int)(mediaFileInfo.getStreamDuration() * (float)FREQUENCYSMV2 / 2);
				BUFFERSMV2[OFFSETSMV2SIZE1] = (byte)(size & MASKFF);
				BUFFERSMV2[OFFSETSMV2SIZE2] = (byte)((size >> SHIFT8) & MASKFF);
				BUFFERSMV2[OFFSETSMV2SIZE3] = (byte)((size >> SHIFT16) & MASKFF);
				BUFFERSMV2[OFFSETSMV2SIZE4] = (byte)((size >> SHIFT24) & MASKFF);
				size += ADDSIZESMV2;
				BUFFERSMV2[OFFSETSIZE1] = (byte)(size & MASKFF);
				BUFFERSMV2[OFFSETSIZE2] = (byte)((size >> SHIFT8) & MASKFF);
				BUFFERSMV2[OFFSETSIZE3] = (byte)((size >> SHIFT16) & MASKFF);
				BUFFERSMV2[OFFSETSIZE4] = (byte)((size >> SHIFT24) & MASKFF);
				size -= ADDSIZESMV2;
				remaining = size;
				
				// Création du fichier audio équivalent
				fouts = new FileOutputStream(tmpAudioReference);
				fouts.write(BUFFERSMV2);
				byte[] tmpbuffer = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
				// 55125 bytes pad as 6890 chunks of 8 plus 5 bytes.
				while (remaining >= tmpbuffer.length)
				{
					fouts.write(tmpbuffer);
					remaining -= tmpbuffer.length;
				}
				if (remaining > 0) fouts.write(tmpbuffer, 0, remaining);
			}
			catch (IOException ioe)
			{
				error = true;
			}
			finally
			{
				if (fouts != null) 
				{
					try {
						fouts.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (error) 
			{
				cleanupFile(tmpAudioReference);
				return false;
			}
		}
		// Extraction du flux vidéo 
		getOptionFromType(cmdlineVideo, targetContainer.getName(), targetContainer, mediaFileInfo, deviceMediaConfig);
		cmdlineVideo.appendArg(Base64.encodeString(tmpVideoReference));
		if (!execFFmpegTransformer(cmdlineVideo, tmpVideoReference, progressIndicator, mediaFileInfo)) 
		{
			cleanupFile(tmpAudioReference);
			cleanupFile(tmpVideoReference);
			return false;
		}
		
		try {
			FileHelper.copy(tmpAudioReference, targetReference);
			FileHelper.copyAppend(tmpVideoReference, targetReference);
			FileHelper.fileDelete(tmpAudioReference);
			FileHelper.fileDelete(tmpVideoReference);
		} catch (IOException e) {
			cleanupFile(tmpAudioReference);
			cleanupFile(tmpVideoReference);
			cleanupFile(targetReference);
			return false;			
		}
		return true;
	}
	
	
	/**
	 * Effectue la transformation
	 * 
	 *  @param streamSource Stream source
	 *  @param streamTarget Stream target 
	 *  @param targetContainer conteneur cible 
	 *  @param progressIndicator indicateur de déroulement du batch
	 *  @param mediaFileInfo information du média  
	 *  @param deviceMediaConfig informations de qualification du fichier
	 *  @return vrai si réussite du traitement
	 */
	public boolean doTransform(final Stream streamSource, final Stream streamTarget, 
			final MediaFileContainer targetContainer, final ProgressIndicator progressIndicator, 
			final MediaFileContainer mediaFileInfo, final DeviceMediaConfig deviceMediaConfig)
	{
		// Lancement de la commande ffmpeg
		final String launchPath = FFMpegStatics.getExecutableName(); 
		// The cmdline field is replaced on every call. For SMV and SMV2 it keeps only the shared
		// prefix, because the options go into clones.
		cmdline = new CommandLineArgs(SystemProperties.getInstance().getLaunchPath() + launchPath);
		// The input must precede every output option. The output path or "-" is always appended
		// last, after the type and meta options.
		cmdline.appendArg("-y");
		cmdline.appendArg("-i", Base64.encodeString(streamSource.getFileReference()));
			
		// Extraction automatique de la destination en fonction du nom de la source
		String targetReference = streamTarget.getFileReference();

		// Construction des paramètres spécifiques à un type de conteneur
		if (targetContainer.getName().equalsIgnoreCase("SMV") 
				|| targetContainer.getName().equalsIgnoreCase("SMV2")) 
		{
			// Without a target file, SMV output still needs a real file. The name is taken from
			// the source, given the container extension, placed in the temp path, and stored back
			// into streamTarget so the caller can find it.
			if (targetReference == null)
			{
				String localTargetFile;
				localTargetFile = FileHelper.getFileNameFromPath(streamSource.getFileReference());
				localTargetFile = FileHelper.changeFileExtension(localTargetFile, targetContainer.getExtension());
				targetReference = SystemProperties.getInstance().getTempPath() + localTargetFile;
				streamTarget.setFileReference(targetReference);
			}
			if (targetContainer.getName().equalsIgnoreCase("SMV"))
				return doTransformSMV(cmdline, targetContainer, targetReference, progressIndicator, mediaFileInfo, deviceMediaConfig);
			return doTransformSMV2(cmdline, targetContainer, targetReference, progressIndicator, mediaFileInfo, deviceMediaConfig);
		}

		// For non-SMV containers, options go straight into the shared cmdline, followed by the
		// meta tags.
		getOptionFromType(cmdline, targetContainer.getName(), targetContainer, mediaFileInfo, deviceMediaConfig);
		// Extraction automatique des meta informations
		final MediaReference mediaRef = streamSource.getMediaReference();
		if (mediaRef != null) getOptionFromMetaTags(cmdline, mediaRef);

		// Sortie sur fichier
		if (targetReference != null)
		{
			cmdline.appendArg(Base64.encodeString(targetReference));
			if (!execFFmpegTransformer(cmdline, targetReference, progressIndicator, mediaFileInfo)) 
			{
				cleanupFile(targetReference);			
				return false;
			}
		}
		
		// Sortie en mode streaming
		else 
		{		
			// "-" sends the output to the process standard output. started() hands that stream to
			// streamTarget as its live stream. The result of the run is not used here, so this
			// branch always returns true.
			cmdline.appendArg("-");
			final String nullLogFile = "-";
			execFFmpegTransformer(cmdline, streamTarget, progressIndicator, mediaFileInfo);
		}
		
		return true;
	}

	/**	
	 * Ajout des options de ligne de commande issues des méta-informations du média.
	 * 
	 * @param cmdline Paramètres de ligne de commande
	 * @param mediaRef Conteneur contenant des informations sur le média
	 */	
	private void getOptionFromMetaTags(final CommandLineArgs cmdline, final MediaReference mediaRef) 
	{
		String utfStr;
		try 
		{
			// Each tag is added only when present and non-empty. The track number is added only
			// when positive.
			if ((mediaRef.getTitle() != null) 
	          && (mediaRef.getTitle().length() > 0))
			{
				utfStr = new String((mediaRef.getTitle().getBytes("UTF-8")));
				cmdline.appendArg("-title", utfStr);
			}
			if ((mediaRef.getAlbum() != null) 
	          && (mediaRef.getAlbum().length() > 0))
			{
				utfStr = new String((mediaRef.getAlbum().getBytes("UTF-8")));
				cmdline.appendArg("-album", utfStr);
			}
			if ((mediaRef.getArtist() != null) 
          && (mediaRef.getArtist().length() > 0))
			{
				utfStr = new String((mediaRef.getArtist().getBytes("UTF-8")));
				cmdline.appendArg("-author", utfStr);
			}
			if (mediaRef.getTrackNum() > 0)
				cmdline.appendArg("-track", String.valueOf(mediaRef.getTrackNum()));
		} 
		catch (UnsupportedEncodingException e) 
		{
			// Encodage non supporté : les méta-informations sont ignorées
		}
	}

	/**
	 * Execution de la commande ffmpeg sur l'objet encapsulant la ligne de commande courante.
	 * 
	 * @param cmdline
	 *            Commande à executer
	 * @param targetReference
	 *            Fichier cible de la sortie
	 * @param progressIndicator
	 *            Objet de traitement de la progression du traitment
	 * 
	 * @return vrai si pas d'erreur durant le transcodage
	 */
	private boolean execFFmpegTransformer(final CommandLineArgs cmdline,
			final String targetReference, final ProgressIndicator progressIndicator,
			final MediaFileContainer mediaFileInfo)
	{
		// Wraps the path in a Stream so that both output kinds share one execution path. A Stream
		// with a file reference is never treated as streaming.
		return execFFmpegTransformer(cmdline, new Stream(targetReference), progressIndicator, mediaFileInfo); 
	}

	/**
	 * Execution de la commande ffmpeg sur l'objet encapsulant la ligne de commande courante.
	 * 
	 * @param cmdline
	 *            Commande à executer
	 * @param streamTarget
	 *            Stream à traiter
	 * @param progressIndicator
	 *            Objet de traitement de la progression du traitment
	 * 
	 * @return vrai si pas d'erreur durant le transcodage
	 */
	private boolean execFFmpegTransformer(final CommandLineArgs cmdline,
			final Stream streamTarget, final ProgressIndicator progressIndicator, 
			final MediaFileContainer mediaFileInfo)
	{
		
		int option = 4;
		// Gestion de l'optimisation mémoire en cas de sortie streaming
		if (streamTarget.getFileReference() == null)
			option |= 8;
		
		// Lancement de la commande
		final ProcessExec exec = new ProcessExecAdapter(option, progressIndicator) 
		{
			
			// The duration is read once, when the adapter is created. A duration of zero or less
			// turns off percentage progress.
			private float mediaDuration = mediaFileInfo.getStreamDuration();
			
			@Override
			protected void doMarker(final String markerMetaDescriptor, final String metaString, final OutputStream outWriter) 
			{
				float curTime;
				int   curSize;
				int   percent;
				
				// Progress prefers elapsed time against duration, for example 30.0 s of 120.0 s
				// gives 25. When no time can be parsed, it falls back to the output size.
				if (mediaDuration > 0) {
					curTime = extractCurrentTime(metaString);
					if (curTime > 0) 
					{
						percent = Math.round(((curTime / mediaDuration) * 100));
						progressIndicator.progress(65536, percent, 1);
						return;
					}
				}
				curSize = extractCurrentSize(metaString);
				if (curSize > 0)
					progressIndicator.progress(65536, curSize, 2);
			}
			
			@Override
			protected void doTraceLine(final String line) 
			{
			}

			@Override
			protected void error(final Exception e) 
			{
				// Reports the failure through the shared message stack and the progress indicator.
				// The failed run is also reflected in isError(), which execFFmpegTransformer
				// checks.
				final LocaleMessageManager msgmgr = LocaleMessageManager.getInstance();
				final String args[] = { streamTarget.getFileReference() };
				final ExceptionCantTransformStream exception = new ExceptionCantTransformStream();
				final String resourceMessage = msgmgr.getMessage("$err.CantTransformStream", args); 
				final MessageInfo sdkppe = new MessageInfo(2, "ERR-DD-OUT001" ,"$err.TransformError", resourceMessage);
				MessageStack.getInstance().addMessage(sdkppe);
				exception.setMessageInfo(sdkppe);
				exception.initCause(e);
				exception.fillInStackTrace();
				progressIndicator.addException(exception);
			}
			
			@Override
			protected void interrupted(final InterruptedException e) 
			{
				ExceptionInterrupt exception = new ExceptionInterrupt();
				final LocaleMessageManager msgmgr = LocaleMessageManager.getInstance();
				final String resourceMessage = msgmgr.getMessage("$err.TransformInterrupt"); 
				final MessageInfo sdkppe = new MessageInfo(2, "ERR-DD-INT001" ,"$err.UserInterrupt", resourceMessage);
				MessageStack.getInstance().addMessage(sdkppe);
				exception.setMessageInfo(sdkppe);
				exception.initCause(e);
				exception.fillInStackTrace();
				progressIndicator.addException(exception);
			}
			
			@Override
			protected void started(final InputStream inReader, final OutputStream outWriter, final InputStream errReader) 
			{
				// Fichier résultat en cas de streamé
				if (streamTarget.getFileReference() == null)
				{
					streamTarget.setLiveStream(inReader);
				}
				progressIndicator.progressInc(0);
			}
			
			/** 
			 *	Calcul de l'avancement
			 *  @param line ligne de sortie FFMpeg
			 */
			private int extractCurrentSize(final String line) 
			{
				// Reads the digits that follow "size=", ignoring leading spaces, and scales them
				// by 1000. For example, "size=   1234kB" gives 1234000. A non-digit right after
				// the marker gives 0.
				final String marker = "size=";
				final int indexOf = line.indexOf(marker);
				if (indexOf >= 0) 
				{
					String size = line.substring(indexOf + marker.length()).trim();					
					int curSize = 0;
					int pos = 0;
					while ((pos < size.length()) 
						&& (Character.isDigit(size.charAt(pos)))) 
					{
						curSize = (curSize * DECIMALFACTOR) + 
							((size.charAt(pos++)) - '0');
					}
					return curSize * THOUSAND;
				}
				return 0;				
			}

			/** 
			 *	Calcul de l'avancement
			 *  @param line ligne de sortie FFMpeg
			 */
			private float extractCurrentTime(final String line) 
			{
				// Returns the text after "time=" up to the first space, parsed as a float. An
				// empty value or an unparsable one gives 0, which doMarker treats as "no time".
				final String marker = "time=";
				final int indexOf = line.indexOf(marker);
				if (indexOf >= 0)
				{
					String time = line.substring(indexOf + marker.length()).trim();
					
					String valdec = time.substring(0, time.indexOf(" "));
					
			        if (valdec.length() > 0)
			        {
			            try
			            {
			              return Float.parseFloat(valdec);
			            }
			            catch (NumberFormatException nfe)
			            {
			              return 0;
			            }
			        }
				}
		        return 0;
			}
		};
		
		// Identification de la chaine marqueur de progression
		exec.setMarkers(new String[] { "size=" });
		// Success requires a completed run with neither an error nor an interruption reported.
		return (exec.exec(cmdline) && !exec.isError() && !exec.isInterrupted());
	}

	/**
	 * Demande de suppression du fichier si le fichier à écrire est présent sur le disque.
	 * 
	 * @param fullFileName nom du fichier à supprimer
	 */
	private void cleanupFile(final String fullFileName) {
		// Up to MAXWAITLOOP delete attempts while the file still exists. An interrupted sleep does
		// not stop the retries.
		int loop = MAXWAITLOOP ;
		if (FileHelper.fileExist(fullFileName))
			while (FileHelper.fileExist(fullFileName) && loop > 0) {
				if (FileHelper.fileDelete(fullFileName))
					loop = 0 ;
				else {
					try {
						loop--;
						Thread.sleep(WAITTIME);
					} catch (InterruptedException e) {
						// Rien à faire, le process de sortie ...
					}
				}
			}
	}	

	/**
	 * Ajout des options de ligne de commande en cas d'absence dans les options du container.
	 * 
	 * @param cmdline Paramètres de ligne de commande
	 * @param fileType Type de fichier à contruire
	 * @param targetContainer container destination
	 * @param mediaFileInfo information du média  
	 * @param deviceMediaConfig informations de qualification du fichier
	 */
	private void getOptionFromType(final CommandLineArgs cmdline,
			final String fileType, final MediaFileContainer targetContainer,
			final MediaFileContainer mediaFileInfo, final DeviceMediaConfig deviceMediaConfig) 
	{			
		
		// Positionne le fps dans le cas d'un MPG
		if (fileType.equalsIgnoreCase("MPG")) 
		{
			// MPG only forces 25 frames per second. No codec, size or audio options are added.
			cmdline.appendArg("-r", "25");
		} 
		else if (fileType.equalsIgnoreCase("SMV")) 
		{
			appendVideoCodecOption(cmdline, targetContainer, mediaFileInfo);
			appendVideoOptions(cmdline, targetContainer, mediaFileInfo, deviceMediaConfig);
			// Extra container options go in before -an, so the video-only SMV pass still drops
			// audio.
			cmdline.appendStringAsArgs(targetContainer.getExtraOptions());
			cmdline.appendArg("-an");
		}
		else if (fileType.equalsIgnoreCase("SMVAUDIO"))
		{
			// The audio pass drops the video stream before any codec options are added.
			cmdline.appendArg("-vn");
			appendAudioCodecOption(cmdline, targetContainer, mediaFileInfo);
			appendAudioOptions(cmdline, targetContainer, mediaFileInfo, deviceMediaConfig);
		}
		else if (fileType.equalsIgnoreCase("SMV2")) 
		{
			appendVideoCodecOption(cmdline, targetContainer, mediaFileInfo);
			appendVideoOptions(cmdline, targetContainer, mediaFileInfo, deviceMediaConfig);
			cmdline.appendStringAsArgs(targetContainer.getExtraOptions());
			cmdline.appendArg("-an");
		}
		else if (fileType.equalsIgnoreCase("SMV2AUDIO"))
		{
			cmdline.appendArg("-vn");
			// Only SMV2AUDIO forces the output format. SMVAUDIO leaves the format to the output
			// file name.
			cmdline.appendArg("-f","wav");
			appendAudioCodecOption(cmdline, targetContainer, mediaFileInfo);
			appendAudioOptions(cmdline, targetContainer, mediaFileInfo, deviceMediaConfig);
		}
		else if (fileType.equalsIgnoreCase("MP3")) 
		{
			cmdline.appendArg("-acodec", FFMpegStatics.getCodecName("mp3"));
			// Ajustement du bitrate en fonction de la source
			if (targetContainer.getStreamBitrate() > 0)
			{
				// Si valeur initiale donnée, on ne fera que descendre en qualité ...
				int bitrate = MP3BITRATES[0]; 
				int i = 0;
				while ((i < MP3BITRATES.length) 
					&& (targetContainer.getStreamBitrate() >= MP3BITRATES[i]))
					bitrate = MP3BITRATES[i++];
				cmdline.appendArg("-ab", bitrate + "k");
			} 
			else 
			{
				// Without a target rate: 128k when the source is at least 128, otherwise 64k.
				if (mediaFileInfo.getStreamBitrate() >= MP3128K) 
					cmdline.appendArg("-ab", MP3128K + "k");
				else
					cmdline.appendArg("-ab", (MP3128K/2) + "k");
			}
		} 
		else 
		{			
			// Every container not named above gets the full audio and video option set, followed
			// by its extra options.
			appendAudioCodecOption(cmdline, targetContainer, mediaFileInfo);
			appendAudioOptions(cmdline, targetContainer, mediaFileInfo, deviceMediaConfig);
			appendVideoCodecOption(cmdline, targetContainer, mediaFileInfo);
			appendVideoOptions(cmdline, targetContainer, mediaFileInfo, deviceMediaConfig);
			cmdline.appendStringAsArgs(targetContainer.getExtraOptions());
		} 
	}

	/**
	 * Une option codec vidéo sous forme texte (mpeg, mjpeg, ...)
	 * 
	 * @param cmdline Paramètres de ligne de commande
	 * @param targetContainer container destination
	 * @param mediaFileInfo information du média  
	 */
	private void appendVideoCodecOption(final CommandLineArgs cmdline, final MediaFileContainer targetContainer,
		final MediaFileContainer mediaFileInfo) 
	{
		String vCodec;
		
		vCodec = targetContainer.getVideoCodec();

		// Extraction uniquement si nécessaire
		if ((vCodec != null) 
			&& (vCodec.length() > 0))
			cmdline.appendArg("-vcodec", FFMpegStatics.getCodecName(vCodec));
		vCodec = targetContainer.getFourCC();
		if ((vCodec != null)
			&& (vCodec.length() > 0))
		{			
			cmdline.appendArg("-vtag", vCodec);
		}		

		// Extraction du son uniquement ?
		if (targetContainer.getMediaType() == OutputType.Audio)
		{
			// Audio-only targets drop video even when a video codec or tag was given just above.
			cmdline.appendArg("-vn");
		}
	}

	/**
	 * Ajout les options de dimension
	 * 
	 * @param cmdline Paramètres de ligne de commande
	 * @param targetContainer container destination
	 * @param mediaFileInfo information du média  
	 * @param deviceMediaConfig informations de qualification du fichier
	 */
 	private void appendVideoSizeOptions(final CommandLineArgs cmdline, final MediaFileContainer targetContainer,
		final MediaFileContainer mediaFileInfo, final DeviceMediaConfig deviceMediaConfig) 
	{
 	 	final boolean isBlackBorders = targetContainer.isForceBlackBorders();

 	    // Gestion bordure noire (la profile ne donne pas la dimension, ni la demande de conservation de l'aspect)
 	    boolean aspect = true;
 		// With no device config, or no "aspect" property, aspect is kept. Only the exact value "1"
 		// keeps it when the property is present.
 		if (deviceMediaConfig != null) 
 		{
 			final String cmd = deviceMediaConfig.getProperty(OutputType.Video, "aspect");
 			aspect = ((cmd == null ? "1" : cmd).equals("1"));			
 		}
 		
 		// Construction des paramètres pour la dimension
 		VideoAspectInfo oldInfo, newInfo;
 		boolean rotate = false;
		String size = null;

		int width, height;
		
		oldInfo = new VideoAspectInfo(targetContainer);

		// Construction des paramètres pour la dimension
		if ((oldInfo.getWidth() != 0) && (oldInfo.getHeight() != 0))
		{
			width = oldInfo.getWidth(); 
			height = oldInfo.getHeight();
			rotate = oldInfo.isRotate90();
	
			// Transformation en format largeur X hauteur
			if (aspect && !rotate
				&& (!targetContainer.getName().equalsIgnoreCase("SMV")) 
		 		&& (!targetContainer.getName().equalsIgnoreCase("SMV2")))
			{
				newInfo = oldInfo.calcNewVideoAspectInfo(new VideoAspectInfo(mediaFileInfo));
	
				// Bordures noires  
				if (isBlackBorders)
				{
					if (newInfo.getBorderBottom() > 0)
						cmdline.appendArg(rotate ? "-padright" : "-padbottom", String.valueOf(newInfo.getBorderBottom()));
					
					if (newInfo.getBorderTop() > 0)
						cmdline.appendArg(rotate ? "-padleft" : "-padtop", String.valueOf(newInfo.getBorderTop()));
					
					if (newInfo.getBorderLeft() > 0)
						cmdline.appendArg(rotate ? "-padbottom" : "-padleft", String.valueOf(newInfo.getBorderLeft()));
					
					if (newInfo.getBorderRight() > 0)
						cmdline.appendArg(rotate ? "-padtop" : "-padright", String.valueOf(newInfo.getBorderRight()));
				}

				// Crop des bordures  
				if (newInfo.getCropBottom() > 0) 
					cmdline.appendArg(rotate ? "-cropright" : "-cropbottom", String.valueOf(newInfo.getCropBottom()));

				if (newInfo.getCropTop() > 0) 
					cmdline.appendArg(rotate ? "-cropleft" : "-croptop", String.valueOf(newInfo.getCropTop()));

				if (newInfo.getCropLeft() > 0)
					cmdline.appendArg(rotate ? "-cropbottom" : "-cropleft", String.valueOf(newInfo.getCropLeft()));

				if (newInfo.getCropRight() > 0)
					cmdline.appendArg(rotate ? "-croptop":"-cropright", String.valueOf(newInfo.getCropRight()));

				// Dimension utile de l'image
				width = newInfo.getWidth();
				height = newInfo.getHeight();
			}
			
			// A 90-degree target swaps the dimensions, for example 320x240 becomes "240x320".
			if (rotate) 
				size = height + "x" + width;
			else 
				size = width + "x"	+ height;
		}			
		
		if ((size != null) 
        	&& (size.length() > 0))
		{
			cmdline.appendArg("-s", size);
		}
	}
	
	/**
	 * Ajout les autres options vidéo
	 * 
	 * @param cmdline Paramètres de ligne de commande
	 * @param targetContainer container destination
	 * @param mediaFileInfo information du média  
	 * @param deviceMediaConfig informations de qualification du fichier
	 */
	private void appendVideoOptions(final CommandLineArgs cmdline, final MediaFileContainer targetContainer,
			final MediaFileContainer mediaFileInfo, final DeviceMediaConfig deviceMediaConfig) 
	{
		float frameRate;
		String aSize;
		
		// Size options come first, then frame rate, rotation and pixel format.
		appendVideoSizeOptions(cmdline, targetContainer, mediaFileInfo, deviceMediaConfig);
		
		frameRate = targetContainer.getVideoFramerate();
		if (frameRate > 0)
			cmdline.appendArg("-r", String.valueOf(frameRate));

		// Rotation selon l'orientation du conteneur cible
		switch (targetContainer.getOrientation())
		{
			case 1:
				cmdline.appendArg("-rotatecw90");
				break;
			case 3:
				cmdline.appendArg("-rotateccw90");
				break;
			default:
				break;
		}		

		aSize = targetContainer.getVideoPixel();
		if ((aSize != null) 
			&& (aSize.length() > 0))			
		{
			cmdline.appendArg("-pix_fmt", aSize);
		}		
	}

	/**
	 * Une option codec audio sous forme texte (mp3, aac, ac3, ...)
	 * 
	 * @param cmdline Paramètres de ligne de commande
	 * @param targetContainer container destination
	 * @param mediaFileInfo information du média  
	 */
	private void appendAudioCodecOption(final CommandLineArgs cmdline, final MediaFileContainer targetContainer,
			final MediaFileContainer mediaFileInfo) 
	{
		final String aCodec = targetContainer.getAudioCodec();

		if ((aCodec != null) 
	 		&& (aCodec.length() > 0))
			cmdline.appendArg("-acodec", FFMpegStatics.getCodecName(aCodec));
	}

	/**
	 * Les autres options audio
	 * 
	 * @param cmdline Paramètres de ligne de commande
	 * @param targetContainer container destination
	 * @param mediaFileInfo information du média  
	 * @param deviceMediaConfig informations de qualification du fichier
	 */
	private void appendAudioOptions(final CommandLineArgs cmdline, final MediaFileContainer targetContainer,
			final MediaFileContainer mediaFileInfo, final DeviceMediaConfig deviceMediaConfig) 
	{
		int samplingRate, audioChannels;
		
		samplingRate = targetContainer.getAudioFreq();
		audioChannels = targetContainer.getAudioChannels();
        // When a sampling rate is set but the channel count is not, sources with more than 2
        // channels are forced to stereo. An explicit channel count is appended afterwards on its
        // own.
        if (samplingRate > 0) {
        	// Force la conversion en stereo si plus de 2 channels
			if ((audioChannels == 0) 
				&& (mediaFileInfo.getAudioChannels() > 2))
				cmdline.appendArg("-ac", "2");
        	cmdline.appendArg("-ar", String.valueOf(samplingRate));
        }
        if (audioChannels > 0) 
        	cmdline.appendArg("-ac", String.valueOf(audioChannels));
	}
	
	/**
	 * Retourne de la dernière ligne de commande
	 */
	public CommandLineArgs getLastCmdline() {
		// For SMV and SMV2 this is only the shared prefix. The full audio and video command lines
		// live in the clones.
		return cmdline;
	}

}
