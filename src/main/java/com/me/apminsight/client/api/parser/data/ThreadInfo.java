/*
 * Holds what was parsed for one thread: its name, id, state, raw trace text, trace as a list of
 * lines, held and awaited locks, and current trace point. ThreadGrouper reads the name, id, state,
 * trace point and both trace forms, and adds kind tags. The held locks not being awaited are
 * derived lazily and cached, so once that list is computed, later setLockedInfo calls do not
 * change it.
 */
package com.me.apminsight.client.api.parser.data;

import java.util.ArrayList;
import java.util.List;

public class ThreadInfo {
	
	private String threadName;
	private String threadId;
	private String threadState;
	private String stackTrace;
	private ArrayList<String> originalTraceData;
	private List<LockDetails> lockedLock;
	private LockDetails waitingForLock;
	private String currentTracePoint;
	private TracePointDetails currentTracePointDetails;
	private List<LockDetails> locksNeededByOtherThread;
	/**
	 * Stays null until setThreadKind first runs; after that an ordered list without duplicates.
	 */
	private List<String> threadKind;
	
	public ThreadInfo(){

	}

	/**
	 * To remove the module part of a stack trace line, if present.
	 * Ex -
	 * 	at java.base@17/java.lang.Thread.run(Thread.java:833)
	 * becomes
	 * 	at java.lang.Thread.run(Thread.java:833)
	 * Other lines are returned unchanged.
	 * 
	 * @param traceLine cleaned trace data
	 * @return formatted trace data
	 */
	public static String stripModulePrefix(String traceLine){
		// Only lines already starting with "at " are touched, so a leading tab or space leaves the
		// line unchanged.
		if(traceLine != null && traceLine.startsWith("at ")) {
			String rest = traceLine.substring(3);
			int slashIndex = rest.indexOf('/');
			int atIndex = rest.indexOf('@');
			// The '@' must come no later than the first '/', so "at app//com.Foo.run(Foo.java:5)"
			// has no '@' and is kept, while a line like the one above loses everything up to the
			// first '/'.
			if(slashIndex != -1 && atIndex != -1 && atIndex <= slashIndex) {
				return "at " + rest.substring(slashIndex+1);
			}
		}
		return traceLine;
	}
	
	public ThreadInfo(String threadName, String threadId, String threadState){
        this.threadName = threadName;
        this.threadId = threadId;
        this.threadState = threadState;
    }
    
    public void setThreadName(String threadName){
        this.threadName = threadName;
    }

    public void setThreadId(String threadId){
        this.threadId = threadId;
    }

    public void setThreadState(String threadState){
        this.threadState = threadState;
    }
    public void setThreadKind(String threadKind){
    	if(this.threadKind == null) {
    		this.threadKind = new ArrayList<String>();
		}
		if(!(this.threadKind.contains(threadKind))) {
			this.threadKind.add(threadKind);
		}
	}
    
    /**
     * Raw trace text, stored as stackTrace; ThreadGrouper scans it for exception words and counts
     * its non-blank lines.
     */
    public void setTraceData(String traceData){
        this.stackTrace = traceData;
    }
    
    /**
     * The list is stored, not copied, and ThreadGrouper uses it as a map key, so it should not be
     * changed after grouping.
     */
    public void setOriginalTraceData(ArrayList<String> traceData){
    	this.originalTraceData = traceData;
    }

    /**
     * Each call appends one held lock, creating the list on first use.
     */
    public void setLockedInfo(LockDetails lockedInfo){
        if(this.lockedLock==null||this.lockedLock.size()<0){
            this.lockedLock = new ArrayList<LockDetails>();
        }
        this.lockedLock.add(lockedInfo);
    }

    public void setWaitingToLockInfo(LockDetails waitingToLockInfo){
        this.waitingForLock = waitingToLockInfo;
    }

    public void setCurrentTracePoint(String currentTracePoint){
        this.currentTracePoint = currentTracePoint;
    }

    public void setCurrentTracePointDetails(TracePointDetails currentTracePointDetails){
        this.currentTracePointDetails = currentTracePointDetails;
    }

    public String getThreadName(){
        return this.threadName;
    }

    public String getThreadId(){
        return this.threadId;
    }

    public String getThreadState(){
        return this.threadState;
    }

    public List<String> getThreadKind(){
        return this.threadKind;
    }

    public String getTraceData(){
        return this.stackTrace;
    }
    
    public ArrayList<String> getOriginalTraceData(){
    	return this.originalTraceData;
    }

    public List<LockDetails> getLockedInfo(){
        // An empty held-lock list is reported as null, the same as one never set.
        if(this.lockedLock!=null && this.lockedLock.size() <= 0){
            return null;
        }
        return this.lockedLock;
    }

    public LockDetails getWaitingToLock(){
        return this.waitingForLock;
    }

    public String getCurrentTracePoint(){
        return this.currentTracePoint;
    }

    public TracePointDetails getCurrentTracePointDetails(){
        return this.currentTracePointDetails;
    }

    /**
     * Computes on the first call and then returns the cached list; when no locks are held nothing
     * is stored, so every call recomputes and returns null.
     */
    public List<LockDetails> getLocksNeededByOtherThread(){
        if(this.locksNeededByOtherThread==null){
            this.computeLocksNeededByOtherThread();
            if(this.locksNeededByOtherThread==null){
                return null;
            }
            else{
                return this.locksNeededByOtherThread;
            }
        }
        return this.locksNeededByOtherThread;
    }

    /**
     * Held locks minus the awaited one, compared with LockDetails.equals; e.g. holding A and B
     * while waiting for B yields [A], and with no awaited lock every held lock is kept. With no
     * held locks the field is left as it was.
     */
    public void computeLocksNeededByOtherThread(){
        if(this.lockedLock!=null && this.lockedLock.size()>0){
            this.locksNeededByOtherThread = new ArrayList<LockDetails>();
            if(this.waitingForLock==null){
                this.locksNeededByOtherThread.addAll(this.lockedLock);
            }
            else{
                for(LockDetails entry : this.lockedLock){
                    if(!this.waitingForLock.equals(entry)){
                        this.locksNeededByOtherThread.add(entry);
                    }
                }
            }
        }
    }
}
