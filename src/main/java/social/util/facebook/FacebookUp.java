/*
 * Pulls Facebook activity for each configured user through FQL queries and stores it in SQL tables
 * over one shared JDBC connection. checkUpdate drives the run. It computes Unix-second time
 * windows and, per user, picks either a first load (last 30 days, counters tagged 'init') or a
 * daily update (previous day, tagged 'update'). It then calls the getUser* helpers in a fixed
 * order. The helpers rely on static state that checkUpdate assigns first: the connection, the
 * per-user Facebook client and the record date. Autocommit is off and each helper commits its own
 * work, so a Facebook failure rolls back only that helper's uncommitted rows.
 */
package social.util.facebook;

import com.restfb.DefaultFacebookClient;
import com.restfb.FacebookClient;
import com.restfb.exception.FacebookException;
import com.restfb.types.Group;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

import social.util.TextUtil;
import social.util.facebook.FQL.Album;
import social.util.facebook.FQL.Comment;
import social.util.facebook.FQL.Event;
import social.util.facebook.FQL.Link;
import social.util.facebook.FQL.PageFan;
import social.util.facebook.FQL.PhotoTag;
import social.util.facebook.FQL.Post;
import social.util.facebook.FQL.Status;
import social.util.facebook.FQL.StreamTag;
import social.util.facebook.FQL.User;
import social.util.facebook.FQL.Video;
import social.util.facebook.FQL.VideoTag;

public class  FacebookUp {
	
	/**
	 * Rebuilt for every user in checkUpdate with that user's access token, so each helper queries
	 * Facebook as the user currently being processed.
	 */
	private static FacebookClient facebookConnector;
	/**
	 * Assigned by checkUpdate, which also turns autocommit off, so nothing written through it
	 * persists until a helper calls commit.
	 */
	private static Connection dbConnection;
	/**
	 * Milliseconds of yesterday's midnight. Formatted as yyyy-MM-dd, it dates the fb_user row and
	 * every counter row, so all rows written in one run carry the same day.
	 */
	private static long currRecordDate = 0;
	/**
	 * Fetched again by each checkUpdate call; helpers log through it, so they must not run before
	 * checkUpdate has set it.
	 */
	private static Logger log = null;
	/**
	 * Counts Facebook failures caught by the helpers. It is static and never reset, so it
	 * accumulates across checkUpdate calls in the same JVM and is reported in the final log line.
	 */
	private static int warn = 0;

	/**
	 * Each element must carry an ACCESS_TOKEN child and an id attribute. Users are handled one
	 * after another, and an error on one user is logged without stopping the loop for the others.
	 */
	public static void checkUpdate(List<Element> facebookUsersList, Connection conn) {
		dbConnection = conn;
		log = Logger.getLogger("ApplicationLog");

		// prepara il catalendar a prendere una certa data
		Calendar c = Calendar.getInstance();
		// With HOUR at 0 and AM_PM at AM the time lands on 00:00:00 of today. Milliseconds are
		// left untouched, but the division by 1000 below drops them from the second values.
		c.set(Calendar.HOUR, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.AM_PM, Calendar.AM);

		// Today's midnight in Unix seconds. Every windowed FQL query uses it as a strict upper
		// bound, so today's partial activity is never fetched.
		long beforeDate = c.getTimeInMillis()/1000;
		c.add(Calendar.DAY_OF_MONTH, -1);
		
		// Taken after moving back one day, so it is yesterday's midnight. The records a run writes
		// are therefore dated to the last complete day it covers.
		currRecordDate = c.getTimeInMillis();
		// Lower bound for an update run: the window runs from yesterday's midnight to today's, one
		// day or 86400 seconds wide.
		long oneDaysAgo = c.getTimeInMillis()/1000;

		// Another 29 days back after the first 1, so oneMonthAgo is 30 days before today's
		// midnight. That 30-day span makes diffDateInDay return 30, which selects the 'init'
		// branches in getUserPosts and getUserAlbums.
		c.add(Calendar.DAY_OF_MONTH, -29);
		long oneMonthAgo = c.getTimeInMillis()/1000;

		try {
			// With autocommit off, each helper's own commit or rollback marks the unit of work,
			// rather than each single insert.
			conn.setAutoCommit(false);

			for (Element facebookUser : facebookUsersList) {
				// Each loop step reads these two values from its element: the token that builds
				// this user's client and the id used in every query.
				String userAccessToken = facebookUser.getChildText("ACCESS_TOKEN");
				String userId = facebookUser.getAttributeValue("id");

				/*
				 * Creiamo le due date possibili (attuale e 1 mese prima),
				 * quella da usare dipende dalla presenza o meno del profilo nel DB
				 * In caso il profilo non esiste allora si interrogheranno i server per tutti i dati di 1 mese
				 * In caso il profilo è già presente allora si interrogheranno i server solo per la fascia giornaliera
				 * tutte le date usate sono in formato UNIX time
				 */

				
				try{
					// A new client per user, so the static field always holds the client of the
					// user in this loop step.
					facebookConnector = new DefaultFacebookClient(userAccessToken);
					Statement stmt = dbConnection.createStatement();
					// The existence of an fb_user row is the only test that separates a first load
					// from a daily update.
					ResultSet rs = stmt
							.executeQuery("SELECT * FROM fb_user WHERE user_id="
									+ userId);

					// se il profilo di questo utente non esiste esegui inizializzazione
					// delle vecchie e nuove infomazioni sui social network
					if (!rs.next()) {

						// The first row of the profile query. An empty result makes get(0) throw
						// IndexOutOfBoundsException, which the catch below handles by rolling back
						// and moving to the next user.
						User currentUser = facebookConnector
								.executeQuery(
										"SELECT name, pic_square, about_me, profile_url FROM user WHERE uid="
												+ userId, User.class).get(0);

						// inseriamo un record nella tabella fb_user
						PreparedStatement userInsertStmt = dbConnection
								.prepareStatement("INSERT INTO fb_user"
										+ " (user_id,description,real_name,profile_thumb,profile_url, date)"
										+ " VALUES (?,?,?,?,?,?)");
						userInsertStmt.setString(1, userId);
						// Only description passes through removeSqlSpecialChar; name, picture and
						// profile URL are stored as returned.
						userInsertStmt.setString(2, TextUtil.removeSqlSpecialChar(currentUser.getDescription()));
						userInsertStmt.setString(3, currentUser.getName());
						userInsertStmt.setString(4, currentUser.getPicture());
						userInsertStmt.setString(5, currentUser.getProfileUrl());
						// The profile row is dated with yesterday's date, the same day the counter
						// rows of this run use.
						userInsertStmt.setString(6, new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
						userInsertStmt.executeUpdate();
						userInsertStmt.close();
						// Committed at once, so the profile row survives even if a later helper
						// fails. The next run then finds it and takes the update path for this
						// user.
						dbConnection.commit();

						// statuses facebook degli utenti
						getUserStatuses(userId, oneMonthAgo, beforeDate);

						// posts degli utenti
						getUserPosts(userId, oneMonthAgo, beforeDate);

						// albums degli utenti
						getUserAlbums(userId, oneMonthAgo, beforeDate);

						// eventi a cui l'utente ha partecipato
						getUserEvents(userId, oneMonthAgo, beforeDate);

						// numero gruppi a cui l'utente è iscritto
						getUserGroups(userId, "init");

						// links postati dall'utente nei posts
						getUserLinks(userId, oneMonthAgo, beforeDate);

						// numero pagine ke l'utente segue
						getUserPagesFan(userId, "init");

						// tags foto in cui il subject è l'utente
						getUserPhotoTags(userId, oneMonthAgo, beforeDate);

						// videos postati nel wall dall'utente
						getUserVideos(userId, oneMonthAgo, beforeDate);

						// tag nei vidoes in cui appare l'utente
						getUserVideosTags(userId, oneMonthAgo, beforeDate);
						
						// tag al post (dati quantitativi)
						getUserPostsTags(userId, "init");
						
						// amici di facebook
						getUserFriends(userId, "init");

						// se il profilo dell'utente esiste già effettua l'aggiornamento
					} else {
						/*
						 * Aggiornamento delle vecchie e nuove informazioni, si
						 * interroghera il facebook server solo per la fascia
						 * giornaliera mancante, in realtà per l'ultimo giorno =)
						 */

						// statuses facebook degli utenti
						getUserStatuses(userId, oneDaysAgo, beforeDate);

						// posts degli utenti
						getUserPosts(userId, oneDaysAgo, beforeDate);

						// albums degli utenti
						getUserAlbums(userId, oneDaysAgo, beforeDate);

						// eventi a cui l'utente ha partecipato
						getUserEvents(userId, oneDaysAgo, beforeDate);

						// numero gruppi a cui l'utente è iscritto
						getUserGroups(userId, "update");

						// links postati dall'utente nei posts
						getUserLinks(userId, oneDaysAgo, beforeDate);

						// numero pagine ke l'utente segue
						getUserPagesFan(userId, "update");

						// tags foto in cui il subject è l'utente
						getUserPhotoTags(userId, oneDaysAgo, beforeDate);

						// videos postati nel wall dall'utente
						getUserVideos(userId, oneDaysAgo, beforeDate);

						// tag nei vidoes in cui appare l'utente
						getUserVideosTags(userId, oneDaysAgo, beforeDate);
						
						// tag al post (dati quantitativi)
						getUserPostsTags(userId, "update");
						
						// amici di facebook
						getUserFriends(userId, "update");

					}
					// Only reached when every helper returned without throwing.
					stmt.close();
				
				}catch(Exception e){
					
					// Any exception that is not a caught FacebookException arrives here, such as
					// an SQLException, a ParseException or an empty profile result. The rollback
					// discards only this user's uncommitted rows, because earlier helpers have
					// already committed.
					dbConnection.rollback();
					// After logging, the for loop continues with the next user.
					log.error("Error arises during the updates of the social information related to the Facebook's profiles", e);
					
				}
			}

		} catch (SQLException e) {
			// Reached only when setAutoCommit or the rollback inside the loop fails. That ends
			// processing for any users not yet handled.
			log.error("SQL error arises during the updates of the social information related to the Facebook's profiles");
		}
		// Logged even when errors occurred; the warn total is how the log shows that some helpers
		// were skipped.
		log.info("Facebook db information update correctly - Job concluded! WARNS: "+warn);
	}

	/**
	 * Inserts one fb_status row per status the user posted strictly between afterDate and
	 * beforeDate, then commits.
	 */
	private static void getUserStatuses(String userId, long afterDate,
			long beforeDate) throws SQLException, ParseException {
		List<Status> userStatuses;

		try {
			// Both time bounds are exclusive, so a status stamped exactly at a midnight falls
			// outside both the update window and the init window.
			userStatuses = facebookConnector
					.executeQuery(
							// tutti gli statuses di facebook posted dall'utente
							// nel wall
							"SELECT uid, status_id, time, source, message FROM status WHERE uid="
									+ userId + " and time<" + beforeDate + " and time>"
									+ afterDate, Status.class);

			// Prepared once and reused for every row, with parameters overwritten on each loop
			// step.
			PreparedStatement preparedStmt = dbConnection
					.prepareStatement("INSERT INTO fb_status (status_id,user_id,date_up,application_source,message)"
							+ " VALUES (?,?,?,?,?)");

			for (Status userStatus : userStatuses) {

				preparedStmt.setString(1, userStatus.getStatusId()); // id_status
																		// facebook
				preparedStmt.setString(2, userStatus.getUserId()); // user_id
				// The FQL time is in Unix seconds; convertSecondsToDate turns it into milliseconds
				// for a java.sql.Date column.
				preparedStmt.setDate(3,
						convertSecondsToDate(userStatus.getUpTime())); // data
																		// aggiornamento
				preparedStmt.setString(4, userStatus.getSource()); // source
																	// application
				preparedStmt.setString(5, TextUtil.removeSqlSpecialChar(userStatus.getMessage())); // message
				preparedStmt.execute();
			}
			
			preparedStmt.close();
			// This commit makes the statuses permanent. The failure branch below never reaches it.
			dbConnection.commit();

		} catch (FacebookException fe) {
			
			// A failure of the Facebook query rolls back whatever this step has not yet committed.
			// Commits from earlier helpers are unaffected, and the run continues with the next
			// helper.
			warn++;
			
			/* In caso di problemi con il server facebook il rollback cancella
			 * gli inserimenti non ancora confermati relativi agli statuses di questo utente
			 */
			
			dbConnection.rollback();

			log.warn("Execution of a rollback due to problems with facebook server - Status of the user with id '"+userId+"' not update!");
		}
	}

	/**
	 * Stores the user's wall posts in the window, each post's comments and a likes counter row.
	 * The counter is written as 'init' or 'update' depending on the window width.
	 */
	private static void getUserPosts(String userId, long afterDate,
			long beforeDate) throws SQLException, FacebookException,
			ParseException {
		
		// Created before the try, so it is only closed on the success path; it is used just for
		// the fb_like insert.
		Statement stmt = dbConnection.createStatement();

		try {
			List<Post> userPosts = facebookConnector
					.executeQuery(
							"SELECT post_id, source_id, created_time, actor_id, target_id, message, attachment, likes, permalink FROM stream"
									+ " WHERE source_id=" + userId
									+ " and created_time<" + beforeDate
									+ " and created_time>" + afterDate,
							Post.class);

			PreparedStatement preparedStmt = dbConnection
					.prepareStatement("INSERT INTO fb_post (post_id,source_id,created,actor_id,receiver_id,message, post_url, object_id, object_type)"
							+ " VALUES (?,?,?,?,?,?,?,?,?)");
			
			// Sum of like counts over the posts fetched in this window, not the user's lifetime
			// total.
			int countLikes = 0;

			for (Post userPost : userPosts) {

				preparedStmt.setString(1, userPost.getId()); // post_id
																// facebook
				preparedStmt.setString(2, userPost.getSourceId()); // source_id
				preparedStmt.setDate(3, convertSecondsToDate(userPost
						.getCreatedTime())); // created_time
				preparedStmt.setString(4, userPost.getActorId()); // actor_id
				preparedStmt.setString(5, userPost.getReceiverId()); // receiver_id
				preparedStmt.setString(6, TextUtil.removeSqlSpecialChar(userPost.getMessage())); // message
				preparedStmt.setString(7, userPost.getPermalink()); // post_url
				// A post without an attachment stores null in both object_id and object_type
				// instead of throwing.
				preparedStmt.setString(8, userPost.getAttachment() == null ? null : userPost.getAttachment()
						.getObjectId()); // object_id
				preparedStmt.setString(9, userPost.getAttachment() == null ? null : userPost.getAttachment()
						.getObjectType()); // object_type
				preparedStmt.execute();
				
				// Comments are fetched right after each post is inserted. recordCommentsToPost
				// commits on success, which also makes this post row and every earlier one in the
				// loop permanent, so a later rollback here can only undo rows added since that
				// commit.
				recordCommentsToPost(userPost.getId());
				
				// Posts with a null likes block add nothing, so countLikes stays 0 when no post
				// has likes.
				if (userPost.getLikes() != null)
					countLikes = countLikes + userPost.getLikes().getCount();

			}
			
			/* 
			 * Se sono state aggiunte le quantità all'interno dell'intervallo
			 * temporale di 1 mese allora non si stà facendo un semplice update
			 * ma si sta compiendo l'inizializzazione della struttura dati
			 * in modo da non avere problemi avremo un campo 'type_value' il
			 * quale inficira sullo studio delle quantità
			 */
			if(diffDateInDay(afterDate, beforeDate) > 1){
				
				// The 30-day init window gives 30, which is above 1, so an 'init' row is written
				// even when the total is 0. The daily window gives exactly 1, so control falls to
				// the 'update' branch.
				stmt
				.executeUpdate("INSERT INTO fb_like"
						+ " (user_id, value, date, type_value)"
						+ " VALUES ('"
						+ userId
						+ "','"
						+ countLikes
						+ "','"
						+ new SimpleDateFormat("yyyy-MM-dd")
								.format(currRecordDate) + "','init')");
				
			}else if(countLikes != 0){     // evita di fare update di 0
				
				// In an update run a zero total writes no row at all, so the table gains a row
				// only on days with new likes.
				stmt
					.executeUpdate("INSERT INTO fb_like"
							+ " (user_id, value, date, type_value)"
							+ " VALUES ('"
							+ userId
							+ "','"
							+ countLikes
							+ "','"
							+ new SimpleDateFormat("yyyy-MM-dd")
									.format(currRecordDate) + "','update')");
				
			}
			preparedStmt.close();
			stmt.close();
			// Commits the counter row together with any post rows left pending after the last
			// comment commit.
			dbConnection.commit();

		} catch (FacebookException fe) {
			
			// A failed stream query skips the posts, comments and like counter of this run for
			// this user.
			warn++;
			
			dbConnection.rollback();

			log.warn("Execution of a rollback due to problems with facebook server - Posts of the user with id '"+userId+"' not update!");
		}
	}

	/**
	 * Stores the albums the user created in the window and a photo counter row built from their
	 * sizes. It follows the same init/update rule as getUserPosts.
	 */
	private static void getUserAlbums(String userId, long afterDate,
			long beforeDate) throws SQLException, FacebookException,
			ParseException {
		
		// Like in getUserPosts, this statement is only for the counter insert and is closed on the
		// success path.
		Statement stmt = dbConnection.createStatement();

		try {
			List<Album> userAlbums = facebookConnector
					.executeQuery(
							"SELECT aid, owner, name, created, size, link, object_id  FROM album"
									+ " WHERE owner=" + userId + " and created<"
									+ beforeDate + " and created>" + afterDate,
							Album.class);

			PreparedStatement preparedStmt = dbConnection
					.prepareStatement("INSERT INTO fb_album (album_id,user_id,album_name,date_up,album_link,object_id)"
							+ " VALUES (?,?,?,?,?,?)");
			
			int countPhotos = 0;

			for (Album userAlbum : userAlbums) {

				preparedStmt.setString(1, userAlbum.getAlbumId()); // album_id
																	// facebook
				preparedStmt.setString(2, userAlbum.getOwnerId()); // user_id
				preparedStmt.setString(3, TextUtil.removeSqlSpecialChar(userAlbum.getAlbumName()));  // album's
																		// name
				preparedStmt.setDate(4, convertSecondsToDate(userAlbum
						.getCreationDate())); // album creation date
				preparedStmt.setString(5, userAlbum.getAlbumLink()); // album 
																		// link
				preparedStmt.setString(6, userAlbum.getObjectId()); // object_id
				preparedStmt.execute();

				// Adds each album's full photo count, so photos later added to an older album, one
				// created outside the window, are not counted here.
				countPhotos = countPhotos + userAlbum.getTotalPhoto();
			}
			
			// Same width test as in getUserPosts: 30 days writes an 'init' row even with 0 photos,
			// while 1 day writes an 'update' row only when photos were found.
			if(diffDateInDay(afterDate, beforeDate) > 1){
				
				stmt
					.executeUpdate("INSERT INTO fb_photo"
							+ " (user_id, value, date, type_value)"
							+ " VALUES ('"
							+ userId
							+ "','"
							+ countPhotos
							+ "','"
							+ new SimpleDateFormat("yyyy-MM-dd")
									.format(currRecordDate) + "','init')");
				
			}else if(countPhotos != 0){
				
				stmt
					.executeUpdate("INSERT INTO fb_photo"
							+ " (user_id, value, date, type_value)"
							+ " VALUES ('"
							+ userId
							+ "','"
							+ countPhotos
							+ "','"
							+ new SimpleDateFormat("yyyy-MM-dd")
									.format(currRecordDate) + "','update')");
				
			}
			preparedStmt.close();
			stmt.close();
			// Commits the album rows and the counter row together, so a failure before this point
			// leaves neither behind.
			dbConnection.commit();

		} catch (FacebookException fe) {
			
			warn++;
			
			dbConnection.rollback();

			log.warn("Execution of a rollback due to problems with facebook server - Albums of the user with id '"+userId+"' not update!");
		}
	}

	/**
	 * Stores the events the user answered as attending whose start time falls inside the window.
	 * Events are filtered by start time, not by when the user joined.
	 */
	private static void getUserEvents(String userId, long afterDate,
			long beforeDate) throws SQLException, FacebookException,
			ParseException {
		
		try {
			// The subquery limits events to rsvp_status 'attending', so declined or maybe answers
			// are never stored.
			List<Event> userEvents = facebookConnector
					.executeQuery(
							"SELECT eid,name,pic_big, description, start_time, creator, location From event"
									+ " where start_time<" + beforeDate
									+ " and start_time>" + afterDate
									+ " and eid IN (SELECT eid FROM event_member WHERE uid="
									+ userId + " and rsvp_status='attending')",
							Event.class);

			PreparedStatement preparedStmt = dbConnection
					.prepareStatement("INSERT INTO fb_event_joined (event_id, user_id, name, thumb,description,start_time, creator_id, location)"
							+ " VALUES (?,?,?,?,?,?,?,?)");
			// The user_id column takes the userId parameter, because the event row itself holds
			// only the creator and not the attendee.
			for (Event userEvent : userEvents) {

				preparedStmt.setString(1, userEvent.getEventId()); // event_id
																	// facebook
				preparedStmt.setString(2, userId); // user_id
				preparedStmt.setString(3, TextUtil.removeSqlSpecialChar(userEvent.getEventName())); // event's
																		// name
				preparedStmt.setString(4, userEvent.getEventThumb()); // event
																		// thumb
				preparedStmt.setString(5, TextUtil.removeSqlSpecialChar(userEvent
						.getEventDescription())); // event description
				preparedStmt.setDate(6, convertSecondsToDate(userEvent
						.getEventStartTime())); // event start thime
				preparedStmt.setString(7, userEvent.getEventUserCreatorId()); // event
																				// creator
																				// id
				preparedStmt.setString(8, TextUtil.removeSqlSpecialChar(userEvent.getEventLocation())); // event
																		// location
				preparedStmt.execute();

			}
			preparedStmt.close();
			// One commit covers every event row inserted above.
			dbConnection.commit();

		} catch (FacebookException fe) {
			
			warn++;
			
			dbConnection.rollback();

			log.warn("Execution of a rollback due to problems with facebook server - Events of the user with id '"+userId+"' not update!");
		}
	}

	/**
	 * Records how many groups the user belongs to. An 'init' run stores the full count; any other
	 * valueType is stored as is in the init branch, and only "update" selects the differential
	 * branch.
	 */
	private static void getUserGroups(String userId, String valueType) throws SQLException,
			FacebookException {

		try {
			Statement stmt = dbConnection.createStatement();

			// Only the size of the result is kept. The count is the user's current total, not
			// limited to a time window.
			int totalUserGroups = facebookConnector
					.executeQuery(
							// tutti i dati del gruppi a cui l'utente è iscritto
							"SELECT gid FROM group_member WHERE uid=" + userId,
							Group.class).size();
			
			// In update mode the stored rows act as a running total: their sum is compared with
			// Facebook's current count and only the growth is inserted.
			if(valueType.equals("update")){
				
				ResultSet rs = stmt.executeQuery("Select sum(value) from fb_group where user_id="+userId);
				rs.next();
				
				// With no earlier rows the SQL sum is NULL, and getInt returns 0 for it, so the
				// whole current count would be inserted.
				int tempValue = rs.getInt(1);
				
				// Example: rows summing to 40 and 43 groups on Facebook insert a row of 3. A drop
				// to 38 inserts nothing, so decreases never appear in fb_group.
				if(tempValue<totalUserGroups){
					
					stmt
					.executeUpdate("INSERT INTO fb_group"
							+ " (user_id, value, date, type_value)"
							+ " VALUES ('"
							+ userId
							+ "','"
							+ (totalUserGroups-tempValue)   // faccio la differenziale tra quelli nel DB e quelli in facebook
							+ "','"
							+ new SimpleDateFormat("yyyy-MM-dd")
									.format(currRecordDate) + "','"+valueType+"')");
				}
				
			}else{
				
				// Init stores the full count even when it is 0, giving the differential update a
				// baseline to subtract from.
				stmt
				.executeUpdate("INSERT INTO fb_group"
						+ " (user_id, value, date, type_value)"
						+ " VALUES ('"
						+ userId
						+ "','"
						+ totalUserGroups
						+ "','"
						+ new SimpleDateFormat("yyyy-MM-dd")
								.format(currRecordDate) + "','"+valueType+"')");
				
				
			}
			
			stmt.close();
			// Commits the counter row; the ResultSet from the sum query is not used after this.
			dbConnection.commit();
		} catch (FacebookException fe) {
			
			warn++;
			
			dbConnection.rollback();

			log.warn("Execution of a rollback due to problems with facebook server - Groups of the user with id '"+userId+"' not update!");
		}
	}

	/**
	 * Stores the links the user shared in the window, one fb_link row per link, and commits them
	 * together.
	 */
	private static void getUserLinks(String userId, long afterDate, long beforeDate)
			throws FacebookException, SQLException, ParseException {
		
		try {
			List<Link> userLinks = facebookConnector
					.executeQuery(
							"SELECT link_id, owner, owner_comment, created_time, title, url FROM link"
									+ " WHERE owner=" + userId + " and created_time<"
									+ beforeDate + " and created_time>" + afterDate,
							Link.class);

			PreparedStatement preparedStmt = dbConnection
					.prepareStatement("INSERT INTO fb_link (link_id, user_id, owner_comment, created_time,title,url)"
							+ " VALUES (?,?,?,?,?,?)");

			// owner_comment and title go through removeSqlSpecialChar; the URL is stored
			// unchanged.
			for (Link userLink : userLinks) {

				preparedStmt.setString(1, userLink.getLinkId()); // link
																			// ID
				preparedStmt.setString(2, userLink.getOwnerId()); // owner
																		// ID
				preparedStmt.setString(3, TextUtil.removeSqlSpecialChar(userLink.getOwnerComment())); // comment
																					// published
																					// by
																					// the
																					// owner
				preparedStmt.setDate(4, convertSecondsToDate(userLink
						.getCreatedTime())); // time the link was created
				preparedStmt.setString(5, TextUtil.removeSqlSpecialChar(userLink.getTitle())); // title of link in post
				preparedStmt.setString(6, userLink.getUrl()); // actual link
																	// URL
				preparedStmt.execute();
			}
			preparedStmt.close();
			// One commit covers every link row inserted above.
			dbConnection.commit();

		} catch (FacebookException fe) {
			
			warn++;
			
			dbConnection.rollback();

			log.warn("Execution of a rollback due to problems with facebook server - Links of the user with id '"+userId+"' not update!");
		}
	}

	/**
	 * Records how many pages the user is a fan of, using the same init/update differential scheme
	 * as getUserGroups but with fb_page_fan.
	 */
	private static void getUserPagesFan(String userId, String valueType) throws SQLException,
			FacebookException {

		try {
			Statement stmt = dbConnection.createStatement();

			// The page count is the user's current total on Facebook, not limited to a time
			// window.
			int totalUserPagesFan = facebookConnector
					.executeQuery(
							// tutte le pagine di cui l'utente è fan
							"SELECT page_id FROM page_fan WHERE uid=" + userId,
							PageFan.class).size();
			
			// Example: rows summing to 12 and 15 pages on Facebook insert 3. Unfollowing pages
			// lowers the Facebook count below the sum and inserts nothing.
			if(valueType.equals("update")){
				
				ResultSet rs = stmt.executeQuery("Select sum(value) from fb_page_fan where user_id="+userId);
				rs.next();
				
				// A NULL sum from an empty table becomes 0 here, so the first update stores the
				// full count.
				int tempValue = rs.getInt(1);
				
				if(tempValue<totalUserPagesFan){
					
					stmt
					.executeUpdate("INSERT INTO fb_page_fan"
							+ " (user_id, value, date, type_value)"
							+ " VALUES ('"
							+ userId
							+ "','"
							+ (totalUserPagesFan-tempValue)   // faccio la differenziale tra quelli nel DB e quelli in facebook
							+ "','"
							+ new SimpleDateFormat("yyyy-MM-dd")
									.format(currRecordDate) + "','"+valueType+"')");
				}
				
			}else{
				
				stmt
				.executeUpdate("INSERT INTO fb_page_fan"
						+ " (user_id, value, date, type_value)"
						+ " VALUES ('"
						+ userId
						+ "','"
						+ totalUserPagesFan
						+ "','"
						+ new SimpleDateFormat("yyyy-MM-dd")
								.format(currRecordDate) + "','"+valueType+"')");
				
			}
			stmt.close();
			dbConnection.commit();
			

		} catch (FacebookException fe) {
			
			warn++;
			
			dbConnection.rollback();

			log.warn("Execution of a rollback due to problems with facebook server - Pages fan of the user with id '"+userId+"' not update!");
		}
	}

	/**
	 * Stores photo tags whose subject is this user, created inside the window, one row per tag.
	 */
	private static void getUserPhotoTags(String userId, long afterDate,
			long beforeDate) throws FacebookException, SQLException,
			ParseException {

		try {
			// The bounds are written in the opposite order from the other queries but give the
			// same exclusive window.
			List<PhotoTag> userPhotoTags = facebookConnector
					.executeQuery(
							"SELECT pid, subject, created FROM photo_tag WHERE created>"
									+ afterDate + " and created<" + beforeDate
									+ " and subject=" + userId, PhotoTag.class);

			PreparedStatement preparedStmt = dbConnection
					.prepareStatement("INSERT INTO fb_photo_tag (photo_id, subject_id,created)"
							+ " VALUES (?,?,?)");
			
			
			for (PhotoTag userPhotoTag : userPhotoTags) {

				preparedStmt.setString(1, userPhotoTag.getPhotoId()); // photo
																				// ID
				preparedStmt.setString(2, userPhotoTag.getSubjectTaggedId()); // id
																				// of
																				// the
																				// person
																				// who
																				// was
																				// tagged
				preparedStmt.setDate(3, convertSecondsToDate(userPhotoTag
						.getCreatedTime())); // time the tag was added
				preparedStmt.execute();
			}
			preparedStmt.close();
			// One commit covers every photo tag row inserted above.
			dbConnection.commit();

		} catch (FacebookException fe) {
			
			warn++;
			
			dbConnection.rollback();

			log.warn("Execution of a rollback due to problems with facebook server - Photo tags of the user with id '"+userId+"' not update!");
		}
	}

	/**
	 * Stores the videos the user owns that were created inside the window, one fb_video row per
	 * video.
	 */
	private static void getUserVideos(String userId, long afterDate,
			long beforeDate) throws FacebookException, SQLException,
			ParseException {

		try {
			List<Video> userVideos = facebookConnector
					.executeQuery(
							"SELECT vid, owner, title, description, thumbnail_link, created_time, src FROM video"
									+ " WHERE created_time>" + afterDate
									+ " and created_time<" + beforeDate
									+ " and owner=" + userId, Video.class);

			PreparedStatement preparedStmt = dbConnection
					.prepareStatement("INSERT INTO fb_video (video_id, owner_id,title,description,thumbnail_link, created_time, video_url)"
							+ " VALUES (?,?,?,?,?,?,?)");

			for (Video userVideo : userVideos) {

				preparedStmt.setString(1, userVideo.getVideoId()); // video
																			// ID
				preparedStmt.setString(2, userVideo.getOwnerId()); // owner
				// Title and description pass through removeSqlSpecialChar; the thumbnail and video
				// links are stored unchanged.
				preparedStmt.setString(3, TextUtil.removeSqlSpecialChar(userVideo.getVideoTitle())); // title
				preparedStmt.setString(4, TextUtil.removeSqlSpecialChar(userVideo.getVideoDescription())); // description
				preparedStmt.setString(5, userVideo.getVideoThumbnailLink()); // thumbnail
																				// link
				preparedStmt.setDate(6, convertSecondsToDate(userVideo.getCreatedTime())); // time
																				// video
																				// was
																				// added
				preparedStmt.setString(7, userVideo.getVideoUrl()); // actual
																				// vide
																				// URL
				preparedStmt.execute();
			}

			preparedStmt.close();
			// One commit covers every video row inserted above.
			dbConnection.commit();

		} catch (FacebookException fe) {
			
			warn++;
			
			dbConnection.rollback();

			log.warn("Execution of a rollback due to problems with facebook server - Videos of the user with id '"+userId+"' not update!");
		}
	}

	/**
	 * Stores video tags naming this user as subject, created inside the window; the shape matches
	 * getUserPhotoTags.
	 */
	private static void getUserVideosTags(String userId, long afterDate,
			long beforeDate) throws FacebookException, SQLException,
			ParseException {

		try {
			List<VideoTag> userVideoTags = facebookConnector
					.executeQuery(
							"SELECT vid,subject,created_time FROM video_tag WHERE created_time>"
									+ afterDate + " and created_time<"
									+ beforeDate + " and subject=" + userId,
							VideoTag.class);

			PreparedStatement preparedStmt = dbConnection
					.prepareStatement("INSERT INTO fb_video_tag (video_id, subject_id,created)"
							+ " VALUES (?,?,?)");

			for (VideoTag userVideoTag : userVideoTags) {

				preparedStmt.setString(1, userVideoTag.getVideoId()); // video
																				// ID
				preparedStmt.setString(2, userVideoTag.getSubjectTaggedId()); // id
																				// of
																				// the
																				// person
																				// who
																				// was
																				// tagged
				preparedStmt.setDate(3, convertSecondsToDate(userVideoTag
						.getCreatedTime())); // time the tag was added
				preparedStmt.execute();
			}
			preparedStmt.close();
			// One commit covers every video tag row inserted above.
			dbConnection.commit();

		} catch (FacebookException fe) {
			
			warn++;
			
			dbConnection.rollback();

			log.warn("Execution of a rollback due to problems with facebook server - Videos tags of the user with id '"+userId+"' not update!");
		}
	}

	/**
	 * Keeps two counters with the init/update differential scheme. Tags given are stream_tag rows
	 * where the user is actor, and tags received are rows where the user is target.
	 */
	private static void getUserPostsTags(String userId, String valueType) throws SQLException, FacebookException {

		try {
			Statement stmt = dbConnection.createStatement();

			// Both queries count every matching stream_tag row with no time filter, so each value
			// is a lifetime total that the update branch turns into a daily difference.
			int totalPostsTagGiven = facebookConnector
					.executeQuery(
							"SELECT target_id FROM stream_tag WHERE actor_id=" + userId,
							StreamTag.class).size(); // conta quanti target
														// compaiono in un post
														// nel quale l'utente ha
														// scritto un tag
			int totalPostsTagReceived = facebookConnector
					.executeQuery(
							"SELECT actor_id FROM stream_tag WHERE target_id=" + userId,
							StreamTag.class).size(); // conta quanti actor
														// compaiono in un post
														// nel quale l'utente è
														// contrassegnato da un
														// tag
			
			if(valueType.equals("update")){
				
				// The given and received tables are checked separately, so one can gain a row
				// while the other does not.
				ResultSet rs = stmt.executeQuery("Select sum(value) from fb_post_tag_given where user_id="+userId);
				rs.next();
				
				int tempValue = rs.getInt(1);
				
				// Example: 20 tags given already summed and 24 now on Facebook insert 4 into
				// fb_post_tag_given.
				if(tempValue<totalPostsTagGiven){
					
					stmt
					.executeUpdate("INSERT INTO fb_post_tag_given"
							+ " (user_id, value, date, type_value)"
							+ " VALUES ('"
							+ userId
							+ "','"
							+ (totalPostsTagGiven-tempValue)
							+ "','"
							+ new SimpleDateFormat("yyyy-MM-dd")
									.format(currRecordDate) + "','"+valueType+"')");
				
				}
				
				// The same Statement is reused for the second query; executing it again closes the
				// earlier ResultSet.
				rs = stmt.executeQuery("Select sum(value) from fb_post_tag_received where user_id="+userId);
				rs.next();
				
				tempValue = rs.getInt(1);
				
				// Same growth-only rule for the received side: a count at or below the stored sum
				// inserts nothing.
				if(tempValue<totalPostsTagReceived){
					
					stmt
					.executeUpdate("INSERT INTO fb_post_tag_received"
							+ " (user_id, value, date, type_value)"
							+ " VALUES ('"
							+ userId
							+ "','"
							+ (totalPostsTagReceived-tempValue)
							+ "','"
							+ new SimpleDateFormat("yyyy-MM-dd")
									.format(currRecordDate) + "','"+valueType+"')");
					
				}
				
			}else{
				// Init writes both totals even when 0, so later updates have a baseline in each
				// table.
				stmt
				.executeUpdate("INSERT INTO fb_post_tag_given"
						+ " (user_id, value, date, type_value)"
						+ " VALUES ('"
						+ userId
						+ "','"
						+ totalPostsTagGiven
						+ "','"
						+ new SimpleDateFormat("yyyy-MM-dd")
								.format(currRecordDate) + "','"+valueType+"')");
			

				stmt
				.executeUpdate("INSERT INTO fb_post_tag_received"
						+ " (user_id, value, date, type_value)"
						+ " VALUES ('"
						+ userId
						+ "','"
						+ totalPostsTagReceived
						+ "','"
						+ new SimpleDateFormat("yyyy-MM-dd")
								.format(currRecordDate) + "','"+valueType+"')");
			}
			
			stmt.close();
			// Both counter rows are committed together, so either both or neither are kept when a
			// failure comes before this commit.
			dbConnection.commit();

		} catch (FacebookException fe) {
			
			warn++;
			
			dbConnection.rollback();

			log.warn("Execution of a rollback due to problems with facebook server - Posts tags of the user with id '"+userId+"' not update!");
		}
	}

	/**
	 * Records the friend count with the same init/update differential scheme, using connection
	 * rows whose target_type is 'user'.
	 */
	private static void getUserFriends(String userId, String valueType) throws SQLException, FacebookException {

		try {
			Statement stmt = dbConnection.createStatement();

			// Connection is named in full because java.sql.Connection is also imported in this
			// file.
			int totalUserFriends = facebookConnector
					.executeQuery(
							"SELECT source_id, target_id, updated_time FROM connection WHERE source_id="
									+ userId + " and target_type='user'",
							social.util.facebook.FQL.Connection.class).size(); // conta il numero di amici facebook
			
			// Example: fb_friend rows summing to 300 and 305 friends found now insert 5. Losing
			// friends inserts nothing, so the stored sum never goes down.
			if(valueType.equals("update")){
				
				ResultSet rs = stmt.executeQuery("Select sum(value) from fb_friend where user_id="+userId);
				rs.next();
				
				// Getting 0 from a NULL sum means a first update without prior rows stores the
				// whole count.
				int tempValue = rs.getInt(1);
				
				if(tempValue<totalUserFriends){
					
					stmt
					.executeUpdate("INSERT INTO fb_friend"
							+ " (user_id, value, date, type_value)"
							+ " VALUES ('"
							+ userId
							+ "','"
							+ (totalUserFriends-tempValue)   // faccio la differenziale tra quelli nel DB e quelli in facebook
							+ "','"
							+ new SimpleDateFormat("yyyy-MM-dd")
									.format(currRecordDate) + "','"+valueType+"')");
					
				}
				
			}else{
				
				stmt
				.executeUpdate("INSERT INTO fb_friend"
						+ " (user_id, value, date, type_value)"
						+ " VALUES ('"
						+ userId
						+ "','"
						+ totalUserFriends
						+ "','"
						+ new SimpleDateFormat("yyyy-MM-dd")
								.format(currRecordDate) + "','"+valueType+"')");
				
				
			}
			
			stmt.close();
			// Commits the friend counter row; this is the last write for a user in checkUpdate.
			dbConnection.commit();

		} catch (FacebookException fe) {
			
			warn++;
			
			dbConnection.rollback();

			log.warn("Execution of a rollback due to problems with facebook server - Friends of the user with id '"+userId+"' not update!");
		}
	}
	
	/**
	 * Stores every comment of one post, with no time window. It uses the static connection and
	 * client, so it only works after checkUpdate has assigned them for the current user.
	 */
	public static void recordCommentsToPost(String postId)throws FacebookException, SQLException, ParseException{
		
		// Marks the point right after the caller's post insert, so a failure here can undo just
		// the comment rows.
		Savepoint beforeComments = dbConnection.setSavepoint();
		try {
			// post_id is quoted in this query, unlike the numeric user ids elsewhere, because it
			// is used as a string value.
			List<Comment> postComments = facebookConnector
					.executeQuery(
							// tutti i commenti al post
							"SELECT post_id, fromid, time, text FROM comment WHERE post_id='"
									+ postId + "'",
							Comment.class);
			
			PreparedStatement preparedStmt = dbConnection
					.prepareStatement("INSERT INTO fb_comment (post_id,source_id,created,message)"
							+ " VALUES (?,?,?,?)");
			
			// Each comment's own post_id is stored, so rows link back to the post fetched in
			// getUserPosts.
			for(Comment postComment : postComments){

				preparedStmt.setString(1, postComment.getPostId()); // post_id
				preparedStmt.setString(2, postComment.getFromUserId()); // id
																		// who
																		// commented
				preparedStmt.setDate(3, convertSecondsToDate(postComment
						.getCreatedTime())); // time the comment was added
				preparedStmt.setString(4, TextUtil.removeSqlSpecialChar(postComment.getMessage())); // text
																					// of
																					// the
																					// comment
				preparedStmt.execute();
				
			}
			
			preparedStmt.close();
			// This commit also makes permanent the post row the caller inserted just before, and
			// any earlier uncommitted ones.
			dbConnection.commit();
			
		} catch (FacebookException fe) {
			
			warn++;
			
			// Rolling back to the savepoint keeps the caller's post row pending rather than
			// discarding it. The next commit in getUserPosts, or a later successful comment fetch,
			// then saves it.
			dbConnection.rollback(beforeComments);

			log.warn("Execution of a rollback due to problems with facebook server - Comments to the post with id '"+postId+"' not update!");
		}

	}

	/**
	 * Converts a span in Unix seconds to whole days, and the two callers compare the result with
	 * 1. The long division truncates before Math.round sees the value: 2592000 seconds gives 30,
	 * 86400 gives 1 and 90000 also gives 1.
	 */
	private static long diffDateInDay(long firstDate, long secondDate) {

		return Math.round((secondDate - firstDate)/(24 * 60 * 60));
	}

	/**
	 * Takes a boxed Long from the FQL getters, so a null value would throw NullPointerException
	 * when unboxed.
	 */
	private static Date convertSecondsToDate(Long dateInSeconds)
			throws ParseException {

		// Seconds times 1000 gives the epoch milliseconds java.sql.Date expects; for example,
		// 86400 becomes 86400000, one day after the epoch.
		return new Date(dateInSeconds * 1000);
	}

}
