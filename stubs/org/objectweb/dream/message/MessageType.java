package org.objectweb.dream.message;

import java.util.Map;

/**
 * Stand-in for the Dream framework's MessageType: the chunks that a message of this type holds.
 */
public interface MessageType{

	/**
	 * Returns the class of each chunk, by chunk name.
	 */
	Map getChunkTypes();
}
