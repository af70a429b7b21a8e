/*
 * Records daily YouTube counters for each configured user in the database, storing them as
 * additive deltas rather than snapshots. For each user element, the friend and favorite totals are
 * read from the user's contacts and favorites feeds. The uploads feed is then paged through, and
 * per-video info plus view, comment and video-response counts are recorded. The first reading for
 * a user or video is stored as an 'init' row. Later runs add an 'update' row holding only the
 * increase over the stored SUM. Auto-commit is turned off so each friends block, favorites block
 * and single video commits or rolls back on its own.
 */
package social.util.youtube;

import com.google.gdata.client.youtube.YouTubeService;
import com.google.gdata.data.media.mediarss.MediaThumbnail;
import com.google.gdata.data.youtube.CommentFeed;
import com.google.gdata.data.youtube.VideoEntry;
import com.google.gdata.data.youtube.VideoFeed;
import com.google.gdata.data.youtube.YouTubeMediaGroup;
import com.google.gdata.data.youtube.YtStatistics;

import configs.ConfigProperties;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Element;

import social.util.TextUtil;

public class YouTubeUp {
	
	/**
	 * Binds every parameter as a string at positions 1..n in the given order. The caller reads the
	 * returned result set, then closes its statement.
	 */
	private static ResultSet query(Connection conn, String sql, String... params) throws SQLException {
		// The statement stays open after this returns, so callers close it through
		// rs.getStatement().close() before reusing the variable.
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			ps.setString(i + 1, params[i]);
		return ps.executeQuery();
	}
	
	/**
	 * Same binding as query. The statement is closed even when the update throws.
	 */
	private static void update(Connection conn, String sql, String... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
	
	/**
	 * The method implement a function that update the YouTube database information.
	 * 
	 * @param youTubeUsersList list of the YouTube users
	 * @param conn connection to the socialDB
	 * @param configProperties the configuration information
	 */
	public static void checkUpdate(Iterator<Element> youTubeUsersList, Connection conn, ConfigProperties configProperties) {
		// Counts every caught failure, whether a section rollback, a skipped uploads feed or a
		// setup error; it is reported in the final log line.
		int warn = 0;
		Logger log = Logger.getLogger("ApplicationLog");
		Calendar c = Calendar.getInstance();
		// HOUR is the 12-hour field, so AM_PM must also be set to AM to land on 00:00:00 of today
		// rather than noon. Milliseconds are not reset.
		c.set(Calendar.HOUR, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.AM_PM, Calendar.AM);
		// Midnight at the start of today; videos are compared against this to decide whether they
		// count as published before today.
		long beforeDate = c.getTimeInMillis();
		c.add(Calendar.DAY_OF_MONTH, -1);
		/* currRecordDate is one day before the current day; it is the date
		 * written with every inserted entry */
		long currRecordDate = c.getTimeInMillis();
		try {
			// Without this, each update would commit immediately and the rollbacks in the
			// per-section catch blocks could not undo partial inserts.
			conn.setAutoCommit(false);
			YouTubeService service = new YouTubeService(configProperties
					.getProperty("yt_client_id"), configProperties.getProperty("yt_developer_key"));
			service.setUserCredentials(configProperties.getProperty("yt_username"), configProperties.getProperty("yt_password"));
			while (youTubeUsersList.hasNext()) {
				Element currUser = youTubeUsersList.next();
				String username = currUser.getAttributeValue("username");
				String feedUrl = "http://gdata.youtube.com/feeds/api/users/" + username
						+ "/contacts?max-results=50";
				try {
					VideoFeed videoFeed = service.getFeed(new URL(feedUrl), VideoFeed.class);
					int friendsCurrentUser = videoFeed.getTotalResults();
					// The row count only decides whether this user already has an 'init' row; the
					// stored total comes from the SUM query below.
					ResultSet rs = query(conn, "SELECT count(*) FROM yt_friend WHERE username=?", username);
					rs.next();
					if (rs.getInt(1) == 0) {
						update(conn, "INSERT INTO yt_friend (username,value,date,type_value) VALUES (?,?,?,'init')",
								username, String.valueOf(friendsCurrentUser), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
						log.info("The 'friends' init value related to the user '"
								+ username + "' has been inserted");
					} else {
						// Closes the count statement before rs is reassigned; in the init branch
						// that statement is closed after the if instead.
						rs.getStatement().close();
						rs = query(conn, "SELECT SUM(value) as total_friend FROM yt_friend WHERE username=?", username);
						rs.next();
						int tempValue = rs.getInt(1);
						// Only growth is recorded. For example, an init of 40 plus an update of 5
						// gives a SUM of 45; a feed total of 48 inserts 3, while a total of 44
						// inserts nothing.
						if (tempValue < friendsCurrentUser) {
							update(conn, "INSERT INTO yt_friend (username,value,date,type_value) VALUES (?,?,?,'update')",
									username, String.valueOf(friendsCurrentUser - tempValue), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
							log.info("The 'friends' value related of the user '"
									+ username + "' has been updated");
						}
					}
					rs.getStatement().close();
					conn.commit();
				} catch (Exception e) {
					// Undoes any insert from this block so a failed user does not leave a
					// half-written friends record; processing continues with favorites.
					conn.rollback();
					warn = warn + 1;
					log.warn("Privacy restriction on user friends - cannot get the " +
							"friends list");
				}

				feedUrl = "http://gdata.youtube.com/feeds/api/users/" + username
						+ "/favorites?max-results=50";
				try {
					// Unlike the friends block, the count query runs before the feed fetch, so a
					// feed failure leaves this statement for the rollback path.
					ResultSet rs = query(conn, "SELECT count(*) FROM yt_favorite WHERE username=?", username);
					VideoFeed videoFeed = service.getFeed(new URL(feedUrl), VideoFeed.class);
					int favoritesCurrentUser = videoFeed.getTotalResults();
					rs.next();
					if (rs.getInt(1) == 0) {
						update(conn, "INSERT INTO yt_favorite (username,value,date,type_value) VALUES (?,?,?,'init')",
								username, String.valueOf(favoritesCurrentUser), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
						log.info("The 'favorites' init value related to the user '"
								+ username + "' has been inserted");
					} else {
						rs.getStatement().close();
						rs = query(conn, "SELECT SUM(value) as total_favorite FROM yt_favorite WHERE username=?", username);
						rs.next();
						int tempValue = rs.getInt(1);
						if (tempValue < favoritesCurrentUser) {
							update(conn, "INSERT INTO yt_favorite (username,value,date,type_value) VALUES (?,?,?,'update')",
									username, String.valueOf(favoritesCurrentUser - tempValue), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
							log.info("The 'favorites' value related of the user '"
									+ username + "' has been updated");
						}
					}
					rs.getStatement().close();
					conn.commit();
				} catch (Exception e) {
					conn.rollback();
					warn = warn + 1;
					log.warn("Privacy restriction on favorites - cannot get favorite list");
				}

				feedUrl = "http://gdata.youtube.com/feeds/api/users/" + username
						+ "/uploads?max-results=50";
				// Pages through the uploads feed 50 entries at a time, following each page's next
				// link until none is returned.
				do {
					VideoFeed videoFeed;
					try {
						videoFeed = service.getFeed(new URL(feedUrl),	VideoFeed.class);
					} catch (Exception e) {
						// A failed uploads feed skips only this user's videos.
						warn = warn + 1;
						log.warn("Problems arises with the YouTube's server - cannot get the uploads of the user '"
								+ username + "'");
						// Leaves only the paging loop, so the next user in the list is still
						// processed.
						break;
					}
					for (VideoEntry videoEntry : videoFeed.getEntries()) {
						try {
							YouTubeMediaGroup videoDetails = videoEntry
							.getMediaGroup();
							// Makes toUiString yield a date without a time, which the yyyy-MM-dd
							// parser below and the date_up column both use.
							videoEntry.getPublished().setDateOnly(true);
							Date videoPublishedDate = new SimpleDateFormat(
							"yyyy-MM-dd").parse(videoEntry.getPublished().toUiString());

							// The published date parses to local midnight, so the difference is a
							// whole number of days. For example, a video published yesterday gives
							// 1 and is processed, while one published today gives 0 and is skipped
							// until the next run. Rounding absorbs 23- or 25-hour days.
							long diffInDay = diffDateInDay(videoPublishedDate.getTime(), beforeDate);  
							if (diffInDay > 0) {
								ResultSet rs = query(conn, "SELECT * FROM yt_video_info WHERE username=? AND video_id=?", username, videoDetails.getVideoId());
								// The comment feed is fetched before branching because both the
								// insert and the update paths use its total.
								CommentFeed commentFeed = null;
								YtStatistics stats = videoEntry.getStatistics();
								if ((videoEntry.getComments() != null) &&
										(videoEntry.getComments().getFeedLink() != null) &&
										(videoEntry.getComments().getFeedLink().getHref() != null)) {
									String commentUrl = videoEntry.getComments().getFeedLink().getHref();
									commentFeed = service.getFeed(new URL(commentUrl),
										CommentFeed.class);
								}
								// No stored row for this user and video means it is seen for the
								// first time, so every counter starts with an 'init' row.
								if (!rs.next()) {
									String videoDescription = "no text available";
									if (videoDetails.getDescription() != null) {
										videoDescription = TextUtil.removeSqlSpecialChar(videoDetails.getDescription().getPlainTextContent());
									}
									String videoThumbUrl = "../images/video_thumb_default.png"; 
									Iterator<MediaThumbnail> videoThumbnails = videoDetails.getThumbnails().iterator();
									// Keeps the URL of the last thumbnail in the list; the default
									// image path remains only when the list is empty.
									while (videoThumbnails.hasNext()) {
										MediaThumbnail videoThumbnail = videoThumbnails.next();
										videoThumbUrl = videoThumbnail.getUrl(); 
									}
									update(conn, "INSERT INTO yt_video_info (video_id, username,title,description," +
											"video_link,video_thumb, date_up) VALUES (?,?,?,?,?,?,?)", videoDetails.getVideoId(), username,
											TextUtil.removeSqlSpecialChar(videoEntry.getTitle().getPlainText()), videoDescription,
											"http://www.youtube.com/watch?v=" + videoDetails.getVideoId(), videoThumbUrl,
											videoEntry.getPublished().toUiString());
									if (stats != null) {
										update(conn, "INSERT INTO yt_view (video_id,value,date,type_value) VALUES (?,?,?,'init')",
												videoDetails.getVideoId(), String.valueOf(stats.getViewCount()), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
									}

									if (commentFeed != null) { 
										update(conn, "INSERT INTO yt_comment (video_id,value,date,type_value) VALUES (?,?,?,'init')",
												videoDetails.getVideoId(), String.valueOf(commentFeed.getTotalResults()), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
									}

									if (videoEntry.getVideoResponsesLink() != null) {
										String videoResponseUrl = videoEntry.getVideoResponsesLink().getHref();
										VideoFeed videoResponseFeed = service.getFeed(new URL(videoResponseUrl), VideoFeed.class);
										update(conn, "INSERT INTO yt_video_response (video_id,value,date,type_value) VALUES (?,?,?,'init')",
												videoDetails.getVideoId(), String.valueOf(videoResponseFeed.getTotalResults()), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
									}
									log.info("The video information with id='"
											+ videoDetails.getVideoId() + "' of the user '"
											+ username + "' has been inserted into the socialDB");
								} else {
									// An aggregate without GROUP BY always returns one row, and
									// getInt reads a SQL NULL sum as 0. A video whose init row was
									// never written therefore gets its whole count inserted as an
									// 'update'.
									int tempValue = 0;
									rs.getStatement().close();
									rs = query(conn, "SELECT SUM(value) as total_views FROM yt_view WHERE video_id=?", videoDetails.getVideoId());
									if (rs.next()) {
										tempValue = rs.getInt(1);
										if (stats != null) {
											if (tempValue < stats.getViewCount()) {
												update(conn, "INSERT INTO yt_view (video_id,value,date,type_value) VALUES (?,?,?,'update')",
														videoDetails.getVideoId(), String.valueOf(stats.getViewCount() - tempValue), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
												log.info("The 'view' value related to the video with id='"
														+ videoDetails.getVideoId() + "' of the user '"
														+ username + "' has been updated");
											}
										}
									}

									// Closing here releases either the video-info lookup or the
									// view-sum statement, whichever rs currently holds.
									rs.getStatement().close();
									rs = query(conn, "SELECT SUM(value) as total_comments FROM yt_comment WHERE video_id=?", videoDetails.getVideoId());
									if (rs.next()) {
										tempValue = rs.getInt(1);
										if (commentFeed != null) {
											if (tempValue < commentFeed.getTotalResults()) {
												update(conn, "INSERT INTO yt_comment (video_id,value,date,type_value) VALUES (?,?,?,'update')",
														videoDetails.getVideoId(), String.valueOf(commentFeed.getTotalResults() - tempValue), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
												log.info("The 'numComments' value related to the video with id='"
														+ videoDetails.getVideoId() + "' of the user '"
														+ username + "' has been updated");
											}
										}
									}

									if (videoEntry.getVideoResponsesLink() != null) {
										String videoResponseUrl = videoEntry.getVideoResponsesLink().getHref();
										VideoFeed videoResponseFeed = service.getFeed(new URL(videoResponseUrl), VideoFeed.class);
										// Closes the comment-sum statement before reassigning rs;
										// when there is no responses link, that statement is
										// closed after the else block instead.
										rs.getStatement().close();
										rs = query(conn, "SELECT SUM(value) as total_responses FROM yt_video_response WHERE video_id=?", videoDetails.getVideoId());
										if (rs.next()) {
											tempValue = rs.getInt(1);
											if (tempValue < videoResponseFeed.getTotalResults()) {
												update(conn, "INSERT INTO yt_video_response (video_id,value,date,type_value) VALUES (?,?,?,'update')",
														videoDetails.getVideoId(), String.valueOf(videoResponseFeed.getTotalResults() - tempValue), new SimpleDateFormat("yyyy-MM-dd").format(currRecordDate));
												log.info("The 'numVideoResponses' value related to the video with id='"
														+ videoDetails.getVideoId() + "' of the user '"
														+ username + "' has been updated");
											}
										}
									}
								}
								rs.getStatement().close();
							}
							// Commits this video's inserts together. For skipped videos it is
							// reached with nothing pending.
							conn.commit();
						} catch (Exception e) {
							// A failure on one video, including a failed comment or response feed
							// fetch, rolls back only that video's rows and moves on to the next
							// entry.
							conn.rollback();
							warn = warn + 1;
							log.warn("Problem during the insert of video information - " +
									"executed a rollback ()");
						}
					}
					// A null next link ends paging for this user.
					if (videoFeed.getNextLink() != null) {
						feedUrl = videoFeed.getNextLink().getHref();
					} else {
						feedUrl = null;
					}
				} while (feedUrl != null);
			}
		} catch (Exception e) {
			// Reached when client setup or login fails, or when a rollback itself throws. Either
			// one stops processing of all remaining users.
			warn = warn + 1;
			log.warn("Problems arises with the YouTube's server");
		}
		// Logged whether or not the outer catch ran; the warn count is what tells a run with
		// failures apart.
		log.info("YouTube db information update correctly - Job concluded! WARNS:" + warn);
	}

	/**
	 * This method return the difference in days between two dates
	 * @param firstDate first date that need to be compared
	 * @param secondDate the second date that need to be compared
	 * @return the difference in days between two dates
	 */
	private static long diffDateInDay(long firstDate, long secondDate) {
		// Positive when secondDate is later. For example, 36 hours apart gives 1.5, which rounds
		// to 2.
		return Math.round((secondDate - firstDate) / 86400000d);
	}
}
