/*
 * Loads resource bundles packed as a block of 6-byte index entries followed by the entry payloads,
 * and keeps game options and two small data records in MIDP record stores. load reads the index
 * with readBlock, then readRecords walks it in step with the stream, turning each entry into a
 * SpriteSheet, a SoundPlayer or raw bytes. The read helpers feed a shared static progress counter
 * that pushes percentages to GameView. Options live in parallel static arrays indexed by option
 * id; setOption validates a value, keeps related options consistent, saves to store "o" and
 * notifies listeners. The two data records are cached in memory and written back to store "d" only
 * when syncRecords runs after a change.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ResourceManager {

	// index of 6-byte entries: 4-byte size, type, id
	public byte[]		rawData	= null;
	/**
	 * One slot per index entry, in index order, so slot n matches the entry at rawData offset n*6;
	 * slots of entries that were not requested stay null.
	 */
	public Object[]		entries	= null;

	/**
	 * Shared by every read helper; a total of -1 (or 0) turns progress reporting off, so reads
	 * outside readRecords report nothing.
	 */
	private static int	progressTotal = -1, progressDone = 0;

	/**
	 * Set by openEntry to the payload size of the entry it positioned the stream at.
	 */
	public static int	entrySize = 0;

	/**
	 * Maps a signed byte back to 0..255, e.g. (byte)0xF0 = -16 becomes 240.
	 */
	public static final int toUnsigned ( byte b ) {
		if ( b < 0 ) {
			return b + 256;
		}
		return b;
	}

	/**
	 * Writes i big-endian into b[off..off+3] and returns the same array, e.g. 300 gives 00 00 01
	 * 2C.
	 */
	public static final byte[] writeInt ( int i, byte[] b, int off ) {
		b[ off++ ] = ( byte ) ( ( i >>> 24 ) & 0xff );
		b[ off++ ] = ( byte ) ( ( i >>> 16 ) & 0xff );
		b[ off++ ] = ( byte ) ( ( i >>> 8 ) & 0xff );
		b[ off ] = ( byte ) ( i & 0xff );
		return b;
	}

	/**
	 * Big-endian read that mirrors writeInt: bytes 00 00 01 2C at offset give 300.
	 */
	public static final int readIntAt ( byte[] data, int offset ) {
		return ( toUnsigned( data[ offset++ ] ) << 24 ) | ( toUnsigned( data[ offset++ ] ) << 16 ) | ( toUnsigned( data[ offset++ ] ) << 8 ) | ( toUnsigned( data[ offset ] ) );
	}

	public static final int readInt ( InputStream in ) throws IOException {
		advanceProgress( 4 );
		// At end of stream read() returns -1, which the mask turns into 0xFF, so a truncated
		// stream yields garbage rather than an exception.
		return ( ( in.read() & 0xff ) << 24 ) | ( ( in.read() & 0xff ) << 16 ) | ( ( in.read() & 0xff ) << 8 ) | ( in.read() & 0xff );
	}

	public static final int readUnsignedShort ( InputStream in ) throws IOException {
		advanceProgress( 2 );
		// Bytes FF FF give 65535 here, while readShort gives -1 for the same input.
		return ( ( in.read() & 0xff ) << 8 ) | ( in.read() & 0xff );
	}

	public static final short readShort ( InputStream in ) throws IOException {
		advanceProgress( 2 );
		return ( short ) ( ( ( in.read() & 0xff ) << 8 ) | ( in.read() & 0xff ) );
	}

	public static final short readByte ( InputStream in ) throws IOException {
		advanceProgress( 1 );
		// Returns -1 at end of stream, since the raw read() value is passed through.
		return ( short ) in.read();
	}

	/**
	 * Reads in chunks of at most 1024 bytes and advances progress per chunk; e.g. len 2500 is read
	 * as 1024, 1024 and 452 if the stream delivers them. Returns fewer than len bytes if the
	 * stream ends early, so callers must compare the result.
	 */
	public static final int readFully ( InputStream in, byte[] b, int off, int len ) throws IOException {
		int totalRead = 0, r;
		do {
			r = len - totalRead;
			if ( r > 1024 ) {
				r = 1024;
			}
			if ( ( r = in.read( b, off, r ) ) < 1 ) {
				return totalRead;
			}
			totalRead += r;
			off += r;
			advanceProgress( r );
		} while ( totalRead < len );
		return totalRead;
	}

	/**
	 * Stops silently when skip() makes no progress, so fewer than i bytes may have been skipped.
	 */
	public static final void skipBytes ( InputStream in, int i ) throws IOException {
		int totalSkipped = 0, s;
		do {
			if ( ( s = ( int ) ( in.skip( i - totalSkipped ) ) ) < 1 ) {
				return;
			}
			totalSkipped += s;
			advanceProgress( s );
		} while ( totalSkipped < i );
	}

	/**
	 * A block is a 4-byte length, a 2-byte value that is read and discarded, then length bytes of
	 * payload; a short payload throws IOException.
	 */
	public static final byte[] readBlock ( InputStream in ) throws IOException {
		int length = readInt( in );
		readUnsignedShort( in );
		byte[] blockToRead = new byte[length];
		if ( readFully( in, blockToRead, 0, length ) != length )
			throw new IOException();
		return blockToRead;
	}

	/**
	 * Bit 1 of flags enables progress over the summed sizes of all index entries, bit 2 forces
	 * type 0 so every entry comes back as raw bytes. Requested ids are checked against the index
	 * first, so an unknown id fails before any payload is consumed.
	 */
	public static final Object[] readRecords ( InputStream in, byte[] index, byte[] idsRequested, int flags ) throws IOException {
		if ( idsRequested != null ) {
			for ( int i = 0; i < idsRequested.length; i++ ) {
				if ( findIndexById( index, idsRequested[ i ] ) < 0 ) {
					throw new IOException( "Invalid id " + idsRequested[ i ] );
				}
			}
		}
		if ( ( flags & 1 ) != 0 ) {
			// The total covers skipped entries too, because skipBytes also advances progress, so
			// the bar can reach 100 even when only some ids are read.
			startProgress( totalEntrySize( index ) );
		} else {
			endProgress();
		}
		int entriesFound = 0;
		Object[] ret = new Object[ index.length / 6 ];
		// The stream must be consumed in index order; once every requested id has been found the
		// loop stops and the remaining payloads are left unread.
		for ( int i = 0, a = 0; i < ret.length && ( idsRequested == null || entriesFound < idsRequested.length ); i++, a += 6 ) {
			int decompSize = readIntAt( index, a );
			byte type = ( flags & 2 ) != 0 ? 0 : index[ a + 4 ];
			byte id = index[ a + 5 ];

			boolean skip;
			if ( idsRequested != null ) {
				skip = true;
				for ( int j = 0; j < idsRequested.length; j++ ) {
					if ( id == idsRequested[ j ] ) {
						skip = false;
						break;
					}
				}
			} else {
				skip = false;
			}
			if ( skip ) {
				// Skipping by the indexed size keeps the stream aligned with the next entry's
				// payload.
				skipBytes( in, decompSize );
				ret[ i ] = null;
				continue;
			}
			entriesFound++;
			if ( type == 5 /* sprite sheet entry */ ) {
				// The sprite sheet parser consumes its own bytes from the stream, so decompSize is
				// not used for this type; the collector then runs to release parse buffers.
				ret[ i ] = SpriteSheet.read( in, null );
				System.gc();
			} else {
				byte[] data = new byte[decompSize];
				readFully( in, data, 0, data.length );
				ret[ i ] = data;
				// A non-negative result means the type is a sound format, and the raw bytes are
				// wrapped in a player instead of being stored directly.
				int soundFormat = SoundPlayer.mediaTypeIndex( type );
				if ( soundFormat >= 0 ) {
					ret[ i ] = new SoundPlayer( id, ( byte[] ) ret[ i ], soundFormat );
				}
			}
		}
		endProgress();
		return ret;
	}

	/**
	 * Checks the id byte at offset 5 of each entry and returns the entry number, e.g. a match at
	 * offset 11 gives 1; the first match wins when ids repeat.
	 */
	public static final int findIndexById ( byte[] index, int idToFind ) {
		for ( int i = 5; i < index.length; i += 6 ) {
			if ( index[ i ] == idToFind ) {
				return i / 6;
			}
		}
		return -1;
	}

	/**
	 * Sums the 4-byte size at the start of each 6-byte entry.
	 */
	public static final int totalEntrySize ( byte[] index ) {
		int size = 0;
		for ( int i = 0; i < index.length; i += 6 ) {
			size += readIntAt( index, i );
		}
		return size;
	}

	public static final ResourceManager load ( String resName, ResourceManager dstBundle, byte[] idsRequested, int flags ) throws IOException {
		// A reused bundle drops its old index and entries before loading so the previous data can
		// be collected first.
		if ( dstBundle == null ) {
			dstBundle = new ResourceManager();
		} else {
			dstBundle.rawData = null;
			dstBundle.entries = null;
			System.gc();
		}
		InputStream in = resName.getClass().getResourceAsStream( resName );
		if ( in == null ) {
			throw new IOException( resName + " not found" );
		}
		dstBundle.rawData = readBlock( in );
		dstBundle.entries = readRecords( in, dstBundle.rawData, idsRequested, flags );
		in.close();
		return dstBundle;
	}

	/**
	 * On a match the stream is returned still open and positioned at that entry's payload, and the
	 * caller must close it; if nothing matches the stream is closed and null is returned. Entries
	 * are skipped by their indexed size.
	 */
	public static final InputStream openEntry ( String resName, int idOrIndex, boolean byIndex ) throws IOException {
		InputStream in = resName.getClass().getResourceAsStream( resName );
		if ( in == null ) {
			throw new IOException( resName + " not found" );
		}
		byte[] d = readBlock( in );
		for ( int i = 0, a = 0; a < d.length; i++, a += 6 ) {
			int decompSize = readIntAt( d, a );
			byte id = d[ a + 5 ];
			if ( ( byIndex && i == idOrIndex ) || ( !byIndex && id == idOrIndex ) ) {
				entrySize = decompSize;
				return in;
			}
			skipBytes( in, decompSize );
		}
		in.close();
		return null;
	}

	/**
	 * Maps an id to its slot through the index; returns null for an unknown id or an entry that
	 * was not requested.
	 */
	public final Object getObject ( int id ) {
		int i = findIndexById( rawData, id );
		if ( i < 0 ) {
			return null;
		}
		return entries[ i ];
	}

	/**
	 * Throws ClassCastException if the entry under id is not a SpriteSheet.
	 */
	public final SpriteSheet getBundle ( int id ) {
		return ( SpriteSheet ) getObject( id );
	}

	public final byte[] getBytes ( int id ) {
		return ( byte[] ) getObject( id );
	}

	public static final void startProgress ( int total ) {
		progressTotal = total;
		progressDone = 0;
	}

	public static final void endProgress () {
		progressTotal = -1;
	}

	private static void advanceProgress ( int done ) {
		if ( progressTotal > 0 ) {
			progressDone += done;
			// Integer percentage, e.g. 512 of 2048 bytes gives 25; GameView is only updated when
			// the percentage changes.
			int proc = ( progressDone * 100 ) / progressTotal;
			if ( proc != GameView.getProgress() ) {
				GameView.setProgress( proc, true );
			}
		}
	}

	// ================== record stores ==============
	private static boolean dirty = false;

	public static final void deleteAllStores () {
		try {
			String[] names = RecordStore.listRecordStores();
			for ( int i = 0; i < names.length; i++ ) {
				RecordStore.deleteRecordStore( names[ i ] );
			}
		} catch ( Exception e ) {
		}
		// Dropping the cache makes the next data record access reload from the now empty store.
		recordCache = null;
	}

	/**
	 * Store "v" holds the app version as text; when it is missing or differs from MIDlet-Version,
	 * every record store is wiped and the current version is written back. Nothing happens if the
	 * app has no version property.
	 */
	public static final void checkVersion ( MIDlet midlet ) {

		boolean ok = false;
		String curVersion = midlet.getAppProperty( "MIDlet-Version" );
		if ( curVersion == null || curVersion.length() == 0 ) {
			return;
		}
		try {
			RecordStore store = RecordStore.openRecordStore( "v", false );
			RecordEnumeration rs = store.enumerateRecords( null, null, false );
			if ( rs.hasNextElement() ) {
				byte[] data = rs.nextRecord();
				store.closeRecordStore();
				ok = curVersion.compareTo( new String( data ) ) == 0;
			}
		} catch ( Exception e ) {
		}
		if ( !ok ) {
			deleteAllStores();
			try {
				RecordStore store = RecordStore.openRecordStore( "v", true );
				RecordEnumeration rs = store.enumerateRecords( null, null, false );
				byte[] data = curVersion.getBytes();
				if ( rs.hasNextElement() ) {
					// Overwrites the first record so the store keeps a single version record.
					store.setRecord( rs.nextRecordId(), data, 0, data.length );
				} else {
					store.addRecord( data, 0, data.length );
				}
				store.closeRecordStore();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Order matters: the wipe leaves store "v" empty, so checkVersion always rewrites it, and the
	 * options are then reset from the app defaults before the frame is reset.
	 */
	public static final void initStores ( MIDlet midlet ) {
		deleteAllStores();
		checkVersion( midlet );
		applyAppOptions( midlet );
		GameView.resetFrame();
	}

	// ================== options ===============
	public final static int		OPT_SOUND		= 0;
	public final static int		OPT_ORIENT		= 4;
	public final static int		OPT_LANG		= 5;
	public final static int		OPT_KEY_LEFT	= 8;
	public final static int		OPT_KEY_RIGHT		= 9;
	public final static int		OPT_KEY_FIRE		= 10;

	/**
	 * All option arrays are parallel and indexed by option id, with one entry per option.
	 */
	public static int[]			optionValues	= null;

	public static int[]			optionDefaults	= null;

	public static short[]		optionIds		= null;

	/**
	 * Allowed values per option: {-100, count, base, step} is a numeric range, {-101} a language index, {-102} a key
	 * code, null means no values; any other array lists the choices.
	 */
	public static short[][]		optionRanges	= null;

	/**
	 * An entry of 0 makes isOptionOn report off regardless of the value.
	 */
	public static byte[]		optionFlags		= null;

	public static Object[]		optionObjects	= null;

	/**
	 * Numeric ranges accept 0..count-1 as an index, language ranges 0..count of loaded languages
	 * minus 1, key ranges any code whose key mask lacks bit 0x400, and lists any index into the
	 * array.
	 */
	public static final boolean isValidValue ( short range[], int val ) {
		if ( range == null ) {
			return false;
		}
		if ( range[ 0 ] == -100 ) {
			if ( val < 0 || val >= range[ 1 ] ) {
				return false;
			}
		} else if ( range[ 0 ] == -101 ) {
			if ( val < 0 || val >= TextRenderer.count ) {
				return false;
			}
		} else if ( range[ 0 ] == -102 ) {
			if ( ( GameView.keyToMask( val ) & 0x400 ) == 0 ) {
				return true;
			}
			return false;
		} else if ( val < 0 || val >= range.length )
			return false;
		return true;
	}

	/**
	 * Steps to the neighbouring value with wrap-around; for {-100, 4, 0, 90}, 3 forwards gives 0
	 * and 0 backwards gives 3. Key options are not cycled and return val unchanged.
	 */
	public static final int nextValue ( short range[], int val, boolean backwards ) {
		byte next = ( byte ) ( val + ( backwards ? -1 : 1 ) );
		if ( range[ 0 ] == -100 ) {
			if ( next < 0 )
				next = ( byte ) ( range[ 1 ] - 1 );
			else if ( next >= ( byte ) range[ 1 ] )
				next = 0;
		} else if ( range[ 0 ] == -101 ) {
			if ( next < 0 )
				next = ( byte ) ( TextRenderer.count - 1 );
			else if ( next >= TextRenderer.count )
				next = 0;
		} else if ( range[ 0 ] == -102 ) {
			return val;
		} else {
			if ( next < 0 )
				next = ( byte ) ( range.length - 1 );
			else if ( next >= range.length )
				next = 0;
		}
		return next;
	}

	/**
	 * Ids outside the table only trigger the change notification. Otherwise an unchanged or
	 * invalid value returns false with no side effects.
	 */
	public static final boolean setOption ( int id, int value ) {
		if ( id < 0 || id >= optionValues.length ) {
			onOptionChanged( id, value );
			return true;
		}
		if ( value == optionValues[ id ] || !isValidValue( optionRanges[ id ], value ) ) {
			return false;
		}

		int relatedOptionChanged = -1;

		// Each key code may be bound once: if another key option already holds the new code, it
		// takes this option's old code, so binding a code in use swaps the two bindings.
		if ( optionRanges[ id ] != null
				&& optionRanges[ id ][ 0 ] == -102 ) {
			for ( int i = 0; i < optionRanges.length; i++ ) {
				if ( i != id && optionRanges[ i ] != null && optionRanges[ i ][ 0 ] == -102
						&& optionValues[ i ] == value ) {
					optionValues[ i ] = optionValues[ id ];
					optionObjects[ i ] = optionObjects[ id ];
					relatedOptionChanged = i;
					break;
				}
			}
		}

		// Options 0 and 2 may not both be 0; setting one to 0 while the other is 0 forces the
		// other to 1.
		if ( id == OPT_SOUND && value == 0 && optionValues[ 2 ] == 0 ) {
			optionValues[ 2 ] = 1;
			optionObjects[ 2 ] = null;
			relatedOptionChanged = 2;
		} else if ( id == 2 && value == 0 && optionValues[ 0 ] == 0 ) {
			optionValues[ 0 ] = 1;
			optionObjects[ 0 ] = null;
			relatedOptionChanged = 0;
		}

		// The value is narrowed to a byte before storing, so only -128..127 survives unchanged.
		optionValues[ id ] = ( byte ) value;
		optionObjects[ id ] = defaultValue( optionRanges[ id ], value );

		saveOptions();

		// The changed option is notified before the related one it forced, and only after the
		// values are saved.
		onOptionChanged( id, value );

		if ( relatedOptionChanged >= 0 ) {
			onOptionChanged( relatedOptionChanged, optionValues[ relatedOptionChanged ] );
		}
		return true;
	}

	public static final void onOptionChanged ( int id, int value ) {
		if ( id == OPT_SOUND ) {
			if ( !isOptionOn( id ) ) {
				SoundPlayer.stopCurrent();
			}
		} else if ( id == OPT_ORIENT ) {
			GameView.setOrientation( ( byte ) value );
			try {
				// Strings are reloaded in the current language after an orientation change; a load
				// failure is rethrown unchecked.
				TextRenderer.loadStrings( optionValues[ OPT_LANG ] );
			} catch ( IOException ioe ) {
				ioe.printStackTrace();
				throw new RuntimeException( ioe.getMessage() );
			}
		}
		GameView.notifyOptionChanged( id, value );
	}

	/**
	 * Returns the mask bit of the first key option bound to keyCode, checked left, right, then
	 * fire, or 0 when none matches.
	 */
	public static final int getBoundKeyMask ( int keyCode ) {
		if ( keyCode == optionValues[ OPT_KEY_LEFT ] )
			return 0x100000;
		else if ( keyCode == optionValues[ OPT_KEY_RIGHT ] )
			return 0x200000;
		else if ( keyCode == optionValues[ OPT_KEY_FIRE ] )
			return 0x400000;
		return 0;
	}

	/**
	 * Display objects are built lazily, since loadOptions fills values without creating them.
	 */
	public static final Object getOptionObject ( int id ) {
		if ( optionObjects[ id ] == null ) {
			optionObjects[ id ] = defaultValue( optionRanges[ id ], optionValues[ id ] );
		}
		return optionObjects[ id ];
	}

	/**
	 * For a numeric range the text of valueAt is returned, for a language range {0}, for a list
	 * the single listed entry range[val]. Key codes with a fixed entry below map to one short
	 * each, with sign ignored; any other code is rendered as its character.
	 */
	public static final Object defaultValue ( short[] range, int val ) {
		if ( range == null ) {
			return null;
		}
		if ( range[ 0 ] == -100 ) {
			return TextRenderer.appendNumber( valueAt( range, val ), 0, null, 0 );
		} else if ( range[ 0 ] == -101 ) {
			return new short[] { 0 };
		} else if ( range[ 0 ] == -102 ) {
			if ( val == 1 || val == -1 )
				return new short[] { 62 };
			if ( val == 6 || val == -6 )
				return new short[] { 63 };
			if ( val == 2 || val == -2 )
				return new short[] { 60 };
			if ( val == 5 || val == -5 )
				return new short[] { 61 };
			if ( val == 20 || val == -20 )
				return new short[] { 64 };
			if ( val == 22 || val == -22 )
				return new short[] { 66 };
			if ( val == 21 || val == -21 )
				return new short[] { 65 };
			if ( val == 0 )
				return new short[] { 68 };
			if ( val == 0 )
				return new short[] { 67 };
			return TextRenderer.appendChar( ( char ) val, null, 0 );
		}
		return new short[] { range[ val ] };
	}

	/**
	 * Maps an index to its numeric value as base + i*step, e.g. {-100, 4, 0, 90} with i 2 gives
	 * 180; non-numeric ranges give 0.
	 */
	public static final int valueAt ( short[] a, int i ) {
		if ( a[ 0 ] == -100 ) {
			return a[ 2 ] + i * a[ 3 ];
		}
		return 0;
	}

	/**
	 * Store "o" holds 4 big-endian bytes per option and is accepted only when its size matches the
	 * option count and every ranged value is valid; otherwise the app defaults are applied. Values
	 * read before an invalid one have already been assigned, and no change notifications are sent.
	 */
	public static final void loadOptions ( MIDlet midlet ) {
		try {
			RecordStore store = RecordStore.openRecordStore( "o", false );
			RecordEnumeration rs = store.enumerateRecords( null, null, false );
			if ( rs.hasNextElement() ) {
				byte[] data = rs.nextRecord();
				store.closeRecordStore();
				if ( ( data.length >> 2 ) == optionValues.length ) {
					boolean valid = true;
					int def;
					for ( int i = 0; i < optionValues.length; i++ ) {
						def = readIntAt( data, i << 2 );
						if ( optionRanges[ i ] != null && !isValidValue( optionRanges[ i ], def ) ) {
							valid = false;
							break;
						}
						optionValues[ i ] = def;
					}
					if ( valid ) {
						return;
					}
				}
			}
		} catch ( Exception e ) {
		}
		applyAppOptions( midlet );
	}

	/**
	 * Overwrites the first record of store "o", so the store keeps a single record of all option
	 * values.
	 */
	private static void saveOptions () {
		try {
			byte[] b = new byte[optionValues.length << 2];
			for ( int i = 0; i < optionValues.length; i++ ) {
				writeInt( optionValues[ i ], b, ( i << 2 ) );
			}
			RecordStore store = RecordStore.openRecordStore( "o", true );
			RecordEnumeration rs = store.enumerateRecords( null, null, false );
			if ( rs.hasNextElement() ) {
				store.setRecord( rs.nextRecordId(), b, 0, b.length );
			} else {
				store.addRecord( b, 0, b.length );
			}
			store.closeRecordStore();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Each character of the app property may override the default of the option at the same
	 * position with a decimal digit, e.g. '2' at position 4 sets that default to 2 when valid.
	 * Non-digits, invalid values and options without a range keep their defaults.
	 */
	public static final void applyAppOptions ( MIDlet midlet ) {
		String appOptions = midlet.getAppProperty( "Kiloo-options" );
		if ( appOptions != null ) {
			for ( int i = 0; i < optionDefaults.length; i++ ) {
				if ( i >= appOptions.length() ) {
					break;
				}
				if ( optionRanges[ i ] != null ) {
					char c = appOptions.charAt( i );
					if ( Character.isDigit( c ) ) {
						byte val = ( byte ) Character.digit( c, 10 );
						if ( isValidValue( optionRanges[ i ], val ) ) {
							optionDefaults[ i ] = val;
						}
					}
				}
			}
		}
		for ( int i = 0; i < optionValues.length; i++ ) {
			// setOption returns early for values already current, so only changed options are
			// saved and notified.
			setOption( i, optionDefaults[ i ] );
		}

		try {
			// Removing the saved record makes the next loadOptions fall back to these defaults
			// again, until a later setOption saves a new record.
			RecordStore.deleteRecordStore( "o" );
		} catch ( RecordStoreNotFoundException rsnfe ) {
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public static final int getOption ( int optionId ) {
		return optionValues[ optionId ];
	}

	public static final boolean isOptionOn ( int id ) {
		// Off when the option is flagged 0 or its listed value equals 17; this indexes
		// optionRanges directly, so it needs a list range and a value within it.
		if ( optionFlags[ id ] == 0 || optionRanges[ id ][ optionValues[ id ] ] == 17 ) {
			return false;
		}
		return true;
	}

	static {
		// Eleven options are defined; each array below has one entry per option, in the order of
		// the OPT_ constants.
		optionIds = new short[] { 18, 14, 15, 34, 19, -1, 35, 11, 26, 27, 28 };
		optionRanges = new short[][] { { 16, 17 }, { -100, 1, 1, 1 }, { 16, 17 }, { 16, 17 }, { -100, 4, 0, 90 }, { -101 }, null, null, { -102 }, { -102 }, { -102 } };
		optionDefaults = new int[] { 0, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
		optionFlags = new byte[] { 3, 3, 3, 3, 3, 0, 1, 1, 0, 0, 0 };

		optionValues = new int[optionDefaults.length];
		optionObjects = new Object[optionDefaults.length];
	}

	// ===== data records =====
	private static byte[][]	recordCache	= null;

	/**
	 * Indices outside the cache are ignored; a valid one is cleared and marked for writing by the
	 * next syncRecords.
	 */
	public static final void invalidateRecord ( int index ) {
		if ( recordCache == null ) {
			syncRecords();
		}
		if ( index >= 0 && index < recordCache.length ) {
			recordCache[ index ] = null;
			dirty = true;
		}
	}

	/**
	 * Copies len bytes into the slot, reusing its array when the length already matches; index
	 * must be 0 or 1.
	 */
	public static final void setRecordBytes ( int index, byte[] b, int off, int len ) {
		if ( recordCache == null ) {
			syncRecords();
		}
		if ( recordCache[ index ] == null || recordCache[ index ].length != len ) {
			recordCache[ index ] = new byte[len];
		}
		System.arraycopy( b, off, recordCache[ index ], 0, len );
		dirty = true;
	}

	/**
	 * Returns the cached array itself, not a copy, so changes to it only reach the store through
	 * setRecordBytes and syncRecords.
	 */
	public static final byte[] loadRecord ( int index ) {
		if ( recordCache == null ) {
			syncRecords();
		}
		return recordCache[ index ];
	}

	/**
	 * The first call loads the cache from store "d"; later calls write it back only when something
	 * changed. The record holds, per slot, a 4-byte length and that many bytes, with length 0
	 * meaning an empty slot.
	 */
	public static final void syncRecords () {
		if ( recordCache == null ) {
			dirty = false;
			recordCache = new byte[2][];
			try {
				byte[] ret = null;
				RecordStore store = RecordStore.openRecordStore( "d", false );
				RecordEnumeration rs = store.enumerateRecords( null, null, false );
				if ( rs.hasNextElement() ) {
					ret = rs.nextRecord();
					store.closeRecordStore();
				}
				if ( ret != null ) {
					int partialL;
					for ( int i = 0, offset = 0; i < recordCache.length; i++ ) {
						partialL = readIntAt( ret, offset );

						offset += 4;
						if ( partialL > 0 ) {
							recordCache[ i ] = new byte[partialL];
							System.arraycopy( ret, offset, recordCache[ i ], 0, recordCache[ i ].length );
							offset += recordCache[ i ].length;
						} else {
							recordCache[ i ] = null;
						}
					}
					// A missing or unreadable record leaves both slots empty instead of failing.
					return;
				}
			} catch ( Exception e ) {
			}
			for ( int i = 0; i < recordCache.length; i++ ) {
				recordCache[ i ] = null;
			}
			return;
		} else if ( dirty ) {
			dirty = false;
			int len = 0;
			// Size of the record, e.g. a 3-byte slot 0 and an empty slot 1 give 4+3+4 = 11 bytes;
			// an empty array is written as length 0 and comes back null.
			for ( int i = 0; i < recordCache.length; i++ ) {
				len += 4;
				if ( recordCache[ i ] != null )
					len += recordCache[ i ].length;
			}
			byte[] b = new byte[len];
			for ( int i = 0, offset = 0; i < recordCache.length; i++ ) {
				writeInt( recordCache[ i ] == null ? 0 : ( recordCache[ i ].length ), b, offset );
				offset += 4;
				if ( recordCache[ i ] != null ) {
					System.arraycopy( recordCache[ i ], 0, b, offset, recordCache[ i ].length );
					offset += recordCache[ i ].length;
				}
			}

			try {
				RecordStore store = RecordStore.openRecordStore( "d", true );
				RecordEnumeration rs = store.enumerateRecords( null, null, false );
				if ( rs.hasNextElement() ) {
					// Overwrites the first record, so store "d" holds one record of both slots.
					store.setRecord( rs.nextRecordId(), b, 0, b.length );
				} else {
					store.addRecord( b, 0, b.length );
				}
				store.closeRecordStore();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}
}
