package social.util.slideshare;

import com.benfante.jslideshare.SlideShareAPIImpl;
import com.benfante.jslideshare.SlideShareConnectorImpl;
import com.benfante.jslideshare.messages.Slideshow;

import configs.ConfigProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class SlideShareUp  {
	
	/**
	 * Binds every parameter as a string at positions 1..n in the given order. The caller reads the
	 * returned result set, then closes its statement.
	 */
	private static ResultSet query(Connection conn, String sql, String... params) throws SQLException {
		PreparedStatement ps=conn.prepareStatement(sql);
		for (int i=0; i<params.length; i++)
			ps.setString(i+1, params[i]);
		return ps.executeQuery();
	}
	
	/**
	 * Same binding as query. The statement is closed even when the update throws.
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
	
	private	static	long		diffDateInDay(long firstDate, long secondDate)	{
		
		// Long division truncates before Math.round sees the value, so only whole days count: a
		// 36-hour gap gives 129600000 / 86400000 = 1. A gap shorter than a day in either direction
		// gives 0.
		return Math.round((secondDate-firstDate)/(24*60*60*1000));
	}
	
	
	public static	void checkUpdate(Iterator<Element> slideShareUsersList, Connection conn, ConfigProperties	configProperties)	{
		
		int		warn=0;
		
		Logger log = Logger.getLogger("ApplicationLog");
		
		// 'beforeDate' is the current day with hour, minute and second reset (in millisec.):
		// it is needed to make difference on days between the publication date of slide and 'today'.
		
		Calendar c = Calendar.getInstance();

		// Reset hour, minute, second and millisecond of 'date'
		c.set(Calendar.HOUR_OF_DAY, 0);			
		c.set(Calendar.MINUTE, 0);			
		c.set(Calendar.SECOND, 0);			
		c.set(Calendar.MILLISECOND, 0);
		long beforeDate = c.getTimeInMillis();
		
		//currRecordDate is yesterday
		c.add(Calendar.DAY_OF_MONTH, -1);
		// Counter rows are dated with this day, one day before the run. date_up uses the slide's
		// own creation day.
		long currRecordDate = c.getTimeInMillis();
		
		try {
			
			// With autocommit off, the friend step of each user and each slide form separate
			// transactions, each ended by its own commit or rollback.
			conn.setAutoCommit(false);
			
			ResultSet rs;
			
			//------------------------------------------------------------------
			//SlideShare Api Params
			SlideShareAPIImpl ssapi=new SlideShareAPIImpl(new SlideShareConnectorImpl(configProperties.getProperty("ss_api_key"), configProperties.getProperty("ss_shared_secret")));  
				
			String 	username;
			int		friendsCurrentUser, tempValue;	
			
			int		dateDifference;
			
			//------------------------------------------------------------------	
		
			while (slideShareUsersList.hasNext())	{
				
				Element	currUser=slideShareUsersList.next();
								
				username = currUser.getAttributeValue("username");
								                
				// Friends
				try	{
					
					// Any exception from here to the commit, including one from the contacts call,
					// is caught below. The friend rows of this user are rolled back, and the
					// slides are still processed.
					friendsCurrentUser=ssapi.getUserContacts(username).size();			
					
					//Get the number of record related to the current user:
					rs=query(conn, "SELECT count(*) FROM ss_friend WHERE username=?", username);
					rs.next();
									
					if (rs.getInt(1)==0)	{		//if not exist at least one record for the current user we run this code:
						
						//If there aren't any record of the current user, a new one with the init value will be added!
																		
						update(conn, "INSERT INTO ss_friend (username,value,date,type_value) VALUES (?,?,?,'init')",
								username, String.valueOf(friendsCurrentUser), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));

						log.info("The 'friends' init value related to the SlideShare's user '"+username+"' has been inserted");
						
					}
					else {
						//Otherwise we calculate the difference and in case add a new record with the difference in the value field!
						
						//Get the sum of the records of the current user:
					
						rs.getStatement().close();
						rs=query(conn, "SELECT SUM(value) as total_friend FROM ss_friend WHERE username=?", username);
						rs.next();
						
						// The init row holds the full count and each update row holds only the
						// growth, so this sum is the last recorded total. Example: init 100, then
						// 130 contacts inserts an update of 30 and the sum becomes 130. A lower
						// count inserts nothing.
						tempValue=rs.getInt(1);
					
						if (tempValue < friendsCurrentUser)	{
						
							update(conn, "INSERT INTO ss_friend (username,value,date,type_value) VALUES (?,?,?,'update')",
									username, String.valueOf(friendsCurrentUser - tempValue), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
							log.info("The 'friends' value related of the SlideShare's user '"+username+"' has been updated");	
						
						}
					}
					
					rs.getStatement().close();
					
					//If we arrived here the data can be updated on the db:
					conn.commit();
				}
				catch (Exception e) {		
					
					conn.rollback();
					
					warn++;			
					
					log.warn("Privacy restriction on SlideShare's friends - cannot get friends list");
				}
				
				//Slides:
				Iterator<Slideshow>			slides;
				try	{
					slides=ssapi.getSlideshowByUser(username).getSlideshows().iterator();
				}
				catch (Exception e) {
					// A failed request skips only this user's slides.
					warn++;
					log.warn("Problems arises with the SlideShare's server - cannot get the slideshows of the user '"+username+"'");
					continue;
				}
				Slideshow					slide;
				Calendar					slidePublicationDate;
				
				//New slides are inserted, the ones already in ss_slide_info get their values updated:
				while (slides.hasNext())	{
											
					try {
						slide=slides.next();					
						
						//'slidePublicationDate' is the publication day of the slide at midnight (in millisec.):
						// it is needed to make difference on days between 'today' and the publication date of slide
						slidePublicationDate=new GregorianCalendar();
						slidePublicationDate.setTime(slide.getCreation());							
						slidePublicationDate.set(Calendar.HOUR, 0);			
						slidePublicationDate.set(Calendar.MINUTE, 0);				
						slidePublicationDate.set(Calendar.SECOND, 0);
						slidePublicationDate.set(Calendar.AM_PM, Calendar.AM);					
											
						dateDifference=(int)diffDateInDay(slidePublicationDate.getTimeInMillis(), beforeDate);
					
						//Slides published today are skipped
						if (dateDifference > 0)	{					
						
							//Get the records related to the current slide:
							rs=query(conn, "SELECT * FROM ss_slide_info WHERE username=? AND slide_id=?", username, String.valueOf(slide.getId()));							
					
							//Start the ss_*VALUE* update phase!
							if (!rs.next()) {		
							
								//If there aren't any record of the current slide, a new set of records will be added!																										

									PreparedStatement slideInfoStmt=conn.prepareStatement("INSERT INTO ss_slide_info (slide_id, username,title,description,slide_link,slide_thumb, date_up) VALUES (?,?,?,?,?,?,?)");
									try {
										slideInfoStmt.setString(1, String.valueOf(slide.getId()));
										slideInfoStmt.setString(2, username);
										slideInfoStmt.setString(3, String.valueOf(slide.getTitle()));
										slideInfoStmt.setString(4, String.valueOf(slide.getDescription()));
										slideInfoStmt.setString(5, String.valueOf(slide.getPermalink()));
										slideInfoStmt.setString(6, String.valueOf(slide.getThumbnail()));
										slideInfoStmt.setString(7, new SimpleDateFormat("yyyy-MM-dd").format(slide.getCreation()));
										slideInfoStmt.executeUpdate();
									} finally {
										slideInfoStmt.close();
									}

									// Each of the four counter tables gets one init row holding
									// the full current count. Later runs add only the growth on
									// top of it.
									update(conn, "INSERT INTO ss_view (slide_id,value,date,type_value) VALUES (?,?,?,'init')",
											String.valueOf(slide.getId()), String.valueOf(slide.getViews()), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
																															
									update(conn, "INSERT INTO ss_comment (slide_id,value,date,type_value) VALUES (?,?,?,'init')",
											String.valueOf(slide.getId()), String.valueOf(slide.getNumComments()), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
									
									update(conn, "INSERT INTO ss_download (slide_id,value,date,type_value) VALUES (?,?,?,'init')",
											String.valueOf(slide.getId()), String.valueOf(slide.getNumDownloads()), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
									
									update(conn, "INSERT INTO ss_favorite (slide_id,value,date,type_value) VALUES (?,?,?,'init')",
											String.valueOf(slide.getId()), String.valueOf(slide.getNumFavorites()), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
									
									log.info("The SlideShare's slideshow information with id='"+slide.getId()+"' of the user '"+ username+"' has been inserted into the socialDB");
								
								}
								
							//We arrive here if there is some data(slide) and try to update it!
							else	{					
							//Views					
								rs.getStatement().close();
								rs=query(conn, "SELECT SUM(value) as total_views FROM ss_view WHERE slide_id=?", String.valueOf(slide.getId()));
								rs.next();
								
								// Same running-sum rule as the friend count: the sum of the init
								// and update rows is the last stored total, and only an increase
								// adds a row.
								tempValue=rs.getInt(1);
							
								if (tempValue < slide.getViews()) {							
								
									update(conn, "INSERT INTO ss_view (slide_id,value,date,type_value) VALUES (?,?,?,'update')",
											String.valueOf(slide.getId()), String.valueOf(slide.getViews() - tempValue), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
									
									log.info("The 'view' value related to the slideshow with id='"+slide.getId()+"' of the user '"+ username+"' has been updated");		
								}
							//Comments				
								rs.getStatement().close();
								rs=query(conn, "SELECT SUM(value) as total_comments FROM ss_comment WHERE slide_id=?", String.valueOf(slide.getId()));
								rs.next();				
							
								tempValue=rs.getInt(1);
							
								if (tempValue < slide.getNumComments()) {								
								
									update(conn, "INSERT INTO ss_comment (slide_id,value,date,type_value) VALUES (?,?,?,'update')",
											String.valueOf(slide.getId()), String.valueOf(slide.getNumComments() - tempValue), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
									
									log.info("The 'numComments' value related to the slideshow with id='"+slide.getId()+"' of the user '"+ username+"' has been updated");		
								}
							//Downloads
								rs.getStatement().close();
								rs=query(conn, "SELECT SUM(value) as total_downloads FROM ss_download WHERE slide_id=?", String.valueOf(slide.getId()));
								rs.next();
							
								tempValue=rs.getInt(1);
							
								if (tempValue < slide.getNumDownloads()) {									
								
									update(conn, "INSERT INTO ss_download (slide_id,value,date,type_value) VALUES (?,?,?,'update')",
											String.valueOf(slide.getId()), String.valueOf(slide.getNumDownloads() - tempValue), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
									
									log.info("The 'numDownloads' value related to the slideshow with id='"+slide.getId()+"' of the user '"+ username+"' has been updated");	
								}
							//Favorites
								rs.getStatement().close();
								rs=query(conn, "SELECT SUM(value) as total FROM ss_favorite WHERE slide_id=?", String.valueOf(slide.getId()));
								rs.next();
							
								tempValue=rs.getInt(1);
							
								if (tempValue < slide.getNumFavorites()) {								
								
									update(conn, "INSERT INTO ss_favorite (slide_id,value,date,type_value) VALUES (?,?,?,'update')",
											String.valueOf(slide.getId()), String.valueOf(slide.getNumFavorites() - tempValue), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
									
									log.info("The 'numFavorites' value related to the slideshow with id='"+slide.getId()+"' of the user '"+ username+"' has been updated");	
								}
								
							//END OF UPDATE PHASE...
							}	
							rs.getStatement().close();
						}
						
						// Also reached for skipped slides, so every iteration ends its
						// transaction.
						conn.commit();
					}
										
					catch (SQLException e)	{	

						warn++;					
						
						conn.rollback();
						
						log.warn("SQLException: execution of a rollback due to problems during the update's phase of the SlideShare information");
					}					
				}			
			}			
		}
		catch (Exception e)	{			
			
			log.warn("Problems arises with the SlideShare's server");
		}				
		
		// Also reached after the outer catch, so it follows a partial run too. warn counts users
		// whose friend step or slideshow request failed plus slides whose SQL failed.
		log.info("SlideShare db information update correctly - Job concluded! WARNS: "+warn);	
	
		
	}	
}
