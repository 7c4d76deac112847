package org.objectweb.dream.message.manager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.objectweb.dream.message.Message;
import org.objectweb.dream.message.MessageType;

/**
 * Stand-in for the Dream framework's BasicMessageManagerImpl: creates and releases messages.
 */
public class BasicMessageManagerImpl{

	/**
	 * Creates a message holding a new chunk of each class of the type, under its chunk name.
	 */
	public Message createMessage(MessageType type){
		HashMap chunks = new HashMap();
		Iterator it = type.getChunkTypes().entrySet().iterator();
		while (it.hasNext()){
			Map.Entry entry = (Map.Entry) it.next();
			try{
				chunks.put(entry.getKey(), ((Class) entry.getValue()).getConstructor().newInstance());
			}catch(Exception e){
				throw new IllegalArgumentException("Cannot create chunk " + entry.getKey() + ": " + e);
			}
		}
		return new Message(chunks);
	}

	/**
	 * Releases a message created by this manager.
	 */
	public void deleteMessage(Message message){
		message.release();
	}
}
