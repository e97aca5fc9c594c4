/*
 * Keeps a registry of RefCountedHolder objects keyed by integer ids. Ids start at 0 and rise by
 * one with each registration, and unregisterLogic does not make an id available again. All three
 * methods synchronize on the instance, so the map and the counter change together.
 */
package app.welvorix.callback;

import java.util.HashMap;
import java.util.Map;

import app.storage.Log;

public class LogicManager {
	public static final LogicManager instance = new LogicManager();
	
	public int nextId;
	public final Map<Integer, RefCountedHolder> logics;
	
	public LogicManager()
	{
		nextId = 0;
		logics = new HashMap<Integer, RefCountedHolder>();
	}

	public synchronized int registerLogic(RefCountedHolder logic)
	{
		if( Log.isEnabled() ) Log.warn("LogicManager", "setLogic:"+ logics.size()+"1" );
		
		logics.put(nextId, logic);
		
		return nextId++;
	}
	
	public synchronized void unregisterLogic(int logicId)
	{
		if( Log.isEnabled() ) Log.warn("LogicManager", "removeLogic:"+logicId );
		
		logics.remove( logicId );
	}
	
	public synchronized RefCountedHolder getLogic(int logicId)
	{
		if( Log.isEnabled() ) Log.warn("LogicManager", "getLogic:"+logicId );
		
		return logics.get(logicId);
	}
}
