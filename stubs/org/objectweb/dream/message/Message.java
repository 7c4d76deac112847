package org.objectweb.dream.message;

import java.util.Map;

/**
 * Stand-in for the Dream framework's Message: chunks held by name.
 */
public class Message{

	private Map chunks;

	/**
	 * Creates a message holding the given chunks, by name.
	 */
	public Message(Map chunks){
		this.chunks = chunks;
	}

	/**
	 * Returns the chunk held under the given name, or null.
	 */
	public Object getChunk(String name){
		return chunks.get(name);
	}

	/**
	 * Drops every chunk: a released message holds nothing.
	 */
	public void release(){
		chunks.clear();
	}
}
