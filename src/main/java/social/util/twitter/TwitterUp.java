/*
 * Brings the stored Twitter counters up to date for each user element the iterator yields. Each
 * user's profile is fetched with twitter4j. A user with no tt_user row gets a profile row plus one
 * 'init' row in each of tt_state, tt_following, tt_follower and tt_favourite holding the absolute
 * counts. A known user instead gets an 'update' row holding the growth since the stored sum. Each
 * user's writes form one transaction that is committed on success or rolled back on failure, and
 * the loop pauses until Twitter's rate limit resets whenever no requests are left.
 */
package social.util.twitter;

import configs.ConfigProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Element;

import social.util.TextUtil;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;

public class TwitterUp  {	
	
	/**
	 * Binds every parameter as a string at positions 1..n in order. The caller reads the returned
	 * result set, then closes its statement.
	 */
	private static ResultSet query(Connection conn, String sql, String... params) throws SQLException {
		PreparedStatement ps=conn.prepareStatement(sql);
		for (int i=0; i<params.length; i++)
			ps.setString(i+1, params[i]);
		return ps.executeQuery();
	}
	
	/**
	 * The statement is closed in the finally block, so a failing insert doesn't leave it open
	 * while the exception travels up to the per-user rollback.
	 */
	private static void update(Connection conn, String sql, String... params) throws SQLException {
		PreparedStatement ps=conn.prepareStatement(sql);
		try {
			for (int i=0; i<params.length; i++)
				ps.setString(i+1, params[i]);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
	
	/**
	 * Each element must carry a "username" attribute. The connection is switched to manual commit
	 * and is never switched back.
	 */
	public static	void checkUpdate(Iterator<Element> twitterUsersList, Connection conn, ConfigProperties	configProperties)	{
		
		int		warn=0;
		
		Logger log = Logger.getLogger("ApplicationLog");		
			
		//Calendar
		Calendar c = Calendar.getInstance();

		// We set 'date' at 00:00:00
		c.set(Calendar.HOUR, 0);			
		c.set(Calendar.MINUTE, 0);			
		c.set(Calendar.SECOND, 0);			
		c.set(Calendar.AM_PM, Calendar.AM);			
		long currRecordDate = c.getTimeInMillis();
		
		try	{
									
			ResultSet rs;
	
			//------------------------------------------------------------------
			//Twitter Api Param			
			Twitter twit = new TwitterFactory().getOAuthAuthorizedInstance(configProperties.getProperty("tt_consumer_key"), 
				configProperties.getProperty("tt_consumer_secret"));
		
			String		username;
				
			//------------------------------------------------------------------	
			
			conn.setAutoCommit(false);		
			
			
			while (twitterUsersList.hasNext())
			{			
				
				Element currUser=twitterUsersList.next();
				
				try {	
				
					int		tempValue;
					
					username = currUser.getAttributeValue("username");
					
					// A failed lookup throws here, before any row is written, so the catch below
					// only counts a warning and rebuilds the client.
					User currentUser=twit.showUser(username);
									
					//We check if we have some data about the current user:
					rs=query(conn, "SELECT * FROM tt_user WHERE username=?", username);
				
					// Only the presence of a tt_user row decides between the init and update
					// paths. If a counter table has no rows for a known user, its SUM is SQL NULL,
					// getInt returns 0, and the full count is inserted as an 'update' row.
					if (!rs.next()) {	
					
						rs.getStatement().close();
						//If not, a new set of values will be inserted!							
						
						PreparedStatement userStmt=conn.prepareStatement("INSERT INTO tt_user (user_id,username,description,real_name,profile_thumb,profile_url, date) VALUES (?,?,?,?,?,?,?)");
						userStmt.setString(1, String.valueOf(currentUser.getId()));
						userStmt.setString(2, username);
						userStmt.setString(3, TextUtil.removeSqlSpecialChar(currentUser.getDescription()));
						userStmt.setString(4, String.valueOf(currentUser.getName()));
						userStmt.setString(5, String.valueOf(currentUser.getProfileImageURL()));
						userStmt.setString(6, String.valueOf(currentUser.getURL()));
						userStmt.setString(7, new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
						userStmt.executeUpdate();
						userStmt.close();
							
						//Status updates		
						update(conn, "INSERT INTO tt_state (username,value,date,type_value) VALUES (?,?,?,'init')",
								username, String.valueOf(currentUser.getStatusesCount()), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
						
						//Following					
						update(conn, "INSERT INTO tt_following (username,value,date,type_value) VALUES (?,?,?,'init')",
								username, String.valueOf(currentUser.getFriendsCount()), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
						
						//Followers
						update(conn, "INSERT INTO tt_follower (username,value,date,type_value) VALUES (?,?,?,'init')",
								username, String.valueOf(currentUser.getFollowersCount()), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
						//Favourites
						update(conn, "INSERT INTO tt_favourite (username,value,date,type_value) VALUES (?,?,?,'init')",
								username, String.valueOf(currentUser.getFavouritesCount()), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
					
						log.info("The Twitter information related to the new user '"+username+"' has been inserted into the 'socialDB'");	
					
					}

					//Otherwise an update is done!							
					else	{
								
						rs.getStatement().close();
						//Start the tt_*VALUE* update phase!
						//Status updates					
						rs=query(conn, "SELECT SUM(value) as total_statutes FROM tt_state WHERE username=?", username);
						rs.next();
						
						// Example: an init row of 120 and an update row of 5 give a sum of 125; a
						// current count of 130 then inserts 5. A count below the sum inserts
						// nothing, so decreases are never stored and the sum stays at its highest
						// value.
						tempValue=rs.getInt(1);
						rs.getStatement().close();
						
						if (tempValue < currentUser.getStatusesCount())	{

							update(conn, "INSERT INTO tt_state (username,value,date,type_value) VALUES (?,?,?,'update')",
									username, String.valueOf(currentUser.getStatusesCount() - tempValue), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
							log.info("The 'tweet' value related to the user '"+username+"' has been updated");		
						}					
						
						//Following							
						rs=query(conn, "SELECT SUM(value) as total_friends FROM tt_following WHERE username=?", username);
						rs.next();
						tempValue=rs.getInt(1);					
						rs.getStatement().close();
						
						if (tempValue < currentUser.getFriendsCount())	{						
						
							update(conn, "INSERT INTO tt_following (username,value,date,type_value) VALUES (?,?,?,'update')",
									username, String.valueOf(currentUser.getFriendsCount() - tempValue), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
							log.info("The 'following' value related of the user '"+username+"' has been updated");		
						}				
						
						//Favourites						
						rs=query(conn, "SELECT SUM(value) as total_favourites FROM tt_favourite WHERE username=?", username);
						rs.next();
						tempValue=rs.getInt(1);					
						rs.getStatement().close();
						
						if (tempValue < currentUser.getFavouritesCount())	{

							update(conn, "INSERT INTO tt_favourite (username,value,date,type_value) VALUES (?,?,?,'update')",
									username, String.valueOf(currentUser.getFavouritesCount() - tempValue), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
							log.info("The 'favorites' value related of the user '"+username+"' has been updated");		
						}
									
						//Followers						
						rs=query(conn, "SELECT SUM(value) as total_followers FROM tt_follower WHERE username=?", username);
						rs.next();
						tempValue=rs.getInt(1);					
						rs.getStatement().close();
						
						if (tempValue < currentUser.getFollowersCount())	{		

							update(conn, "INSERT INTO tt_follower (username,value,date,type_value) VALUES (?,?,?,'update')",
									username, String.valueOf(currentUser.getFollowersCount() - tempValue), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
							
							log.info("The 'followers' value related of the user '"+username+"' has been updated");	
						}						
					}				
						
					// The commit comes before the rate-limit check, so an exception from that
					// check still counts a warning, but its rollback undoes nothing.
					conn.commit();	
					
					//Wait for the rate limit reset when no requests are left
					if (twit.getRateLimitStatus().getRemainingHits()==0)	{
						// Waits for the seconds until the reset plus 60, converted to milliseconds:
						// 900 seconds sleep (900 + 60) * 1000 = 960000 ms.
						Thread.sleep((twit.getRateLimitStatus().getSecondsUntilReset()+60)*1000);
					}		
				} catch (Exception e)	{
					
					//The Twitter client is recreated after a failure
					twit = new TwitterFactory().getOAuthAuthorizedInstance(configProperties.getProperty("tt_consumer_key"), 
						configProperties.getProperty("tt_consumer_secret"));
					
					warn++;
					
					// The rollback drops only this user's uncommitted inserts, and the loop then
					// goes on with the next element.
					conn.rollback();
					
					log.warn("Execution of a rollback due to problems with Twitter server");	
				}			
			}
		}			
		catch (Exception e)	{		
			
			// This is reached when building the client, switching off auto-commit or a rollback
			// throws; any remaining users are then skipped.
			log.error("Error arises during the updates of the social information related to the Twitter's profiles");
			
		}		
		
		// This runs after the outer catch as well. warn counts the users whose processing threw an
		// exception.
		log.info("Twitter db information update correctly - Job concluded! WARNS:"+warn);	
		
	}
}
