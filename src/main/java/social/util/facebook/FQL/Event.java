/*
 * Holds one event row that RestFB fills by @Facebook field name; each getter returns one field
 * unchanged, e.g. pic_big through getEventThumb and creator through getEventUserCreatorId, and
 * toString joins the seven fields with dashes.
 */
package social.util.facebook.FQL;

import com.restfb.Facebook;

/**
 * Maps a row of the FQL 'event' table.
 */
public class Event {
	@Facebook 
	String eid;
	
	@Facebook
	String name;
	
	@Facebook
	String pic_big;
	
	@Facebook
	String description;
	
	/**
	 * Primitive, so 0 when the row carries no start time.
	 */
	@Facebook
	long start_time;
	
	@Facebook
	String creator;
	
	@Facebook
	String location;
	
	
	public String toString() {
    	
        return String.format("%s - %s - %s - %s - %s - %s - %s", eid, name, pic_big, description,
        		start_time, creator, location);
    }
	
	public String getEventId(){
		
		return eid;
	}
	
	public String getEventName(){
		
		return name;
	}
	
	public String getEventThumb(){
		
		return pic_big;
	}
	
	public String getEventDescription(){
		
		return description;
	}
	
	public long getEventStartTime(){
		
		return start_time;
	}
	
	public String getEventUserCreatorId(){
		
		return creator;
	}
	
	public String getEventLocation(){
		
		return location;
	}
}
