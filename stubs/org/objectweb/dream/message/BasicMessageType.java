package org.objectweb.dream.message;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Dream framework's BasicMessageType: a message type with a single chunk.
 */
public class BasicMessageType implements MessageType{

	private Map chunkTypes = new HashMap();

	/**
	 * Creates a message type whose messages hold one chunk of the given class under the given name.
	 */
	public BasicMessageType(String chunkName, Class chunkType){
		chunkTypes.put(chunkName, chunkType);
	}

	/**
	 * Returns the class of each chunk, by chunk name.
	 */
	public Map getChunkTypes(){
		return chunkTypes;
	}
}
