package pelmero.evrevia.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of one multipart part: its byte count, its file name, and a stream over those bytes.
 */
public interface PartSource {
	/**
	 * @return the number of bytes (of info) that this source creates streams
	 * for
	 */
	public abstract long getLength();

	/**
	 * To be used to provide the "basename" information for the source.
	 * 
	 * @return the filename of the source
	 */
	public abstract String getFileName();

	/**
	 * Gets the content of the source as an input stream.
	 * 
	 * @return the InputStream with the content
	 */
	public abstract InputStream createInputStream() throws IOException;
}
