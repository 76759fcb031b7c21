/*
 * Static helpers for a map-and-track app: turning coordinates into map tile paths and pixel
 * offsets, placing a position marker, moving the map centre, splitting numbers into spoken-number
 * sound tokens, loading the map file register, switching between map, graph and detail panels, and
 * sampling a track per distance unit. All tile code shares one scheme: a tile zoom where 17 means
 * one tile for the whole world and each step down doubles the tiles per axis, a fractional tile
 * coordinate from a spherical Mercator formula, 256 pixels per tile, and a path "zoom/x div 1024/x
 * mod 1024/y div 1024/y mod 1024.png". The path builders, getTileXFromTilePath and
 * getTileYFromTilePath must stay in step on that layout. Map moves and panel switches reach the
 * download thread only through Messages sent to its handler, and both also set the overlay alpha
 * on the activity.
 */
package com.rallera;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rallera.activity.BaseTabActivity;
import com.rallera.activity.MainTabActivity;
import com.rallera.activity.tabs.MainCustomisedTabContentFactory.Direction;
import com.rallera.data.GPSData;
import com.rallera.data.MapFileRegisterInfo;
import com.rallera.data.Marker;
import com.rallera.data.Point;
import com.rallera.service.MapDownloadLoopThread;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * Event type names compared case-insensitively by eventTypeToImageId; any other value falls
	 * through to the unknown image.
	 */
	private static String	EVENT_TYPE_RUN	= "run";

	private static String	EVENT_TYPE_RIDE	= "ride";

	private static String	EVENT_TYPE_WALK	= "walk";

	private static String	EVENT_TYPE_DRIVE	= "drive";

	/**
	 * Zero-pads each field to at least two digits, so (7, 5, 30) gives "07:05:30"; values of 100
	 * or more keep all their digits and are not checked against 24 or 60.
	 */
	public static String formatTime(int hour, int min, int sec) {
		StringBuffer formattedTime = new StringBuffer(8);
		if (hour < 10)
			formattedTime.append("0");
		formattedTime.append(hour + ":");
		if (min < 10)
			formattedTime.append("0");
		formattedTime.append(min + ":");
		if (sec < 10)
			formattedTime.append("0");
		formattedTime.append(sec);
		return formattedTime.toString();
	}

	/**
	 * Unboxes each element in list order; a null element makes floatValue throw
	 * NullPointerException.
	 */
	public static float[] arrayListToArrayFloat(ArrayList<Float> input) {
		int size = input.size();
		float[] output = new float[size];
		for (int index = 0; index < size; index++) {
			output[index] = input.get(index).floatValue();
		}
		return output;
	}

	/**
	 * matches() requires the whole string to fit: one or more alphanumeric runs joined by single
	 * separator characters before '@', then one or more labels each ending in '.', then a final
	 * run of 2 to 6 letters. Two separators in a row before '@' therefore fail, as does a domain
	 * with no dot.
	 */
	public static boolean IsValidEmailAddress(String emailAddress) {
		String expression = "^([0-9a-zA-Z]+[-._+&amp;])*[0-9a-zA-Z]+@([-0-9a-zA-Z]+[.])+[a-zA-Z]{2,6}";

		CharSequence inputStr = emailAddress;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(inputStr);

		return matcher.matches();
	}

	public static double formatDouble2Digits(double number) {
		// Going through Double.toString keeps the short decimal form: 2.675 becomes "2.675" and
		// rounds half-up to 2.68, whereas the exact binary value of 2.675 lies slightly below it
		// and would round to 2.67.
		return new BigDecimal(Double.toString(number)).setScale(2, BigDecimal.ROUND_HALF_UP)
		        .doubleValue();
	}

	/**
	 * Packs obj and a what code into a new Message for a Handler; the receiving handler switches
	 * on what.
	 */
	public static Message createMessageFromObject(Object obj, int constAction) {
		Message msg = new Message();
		msg.what = constAction;
		msg.obj = obj;
		return msg;
	}

	/**
	 * Splits a number into [below-thousand part, thousands], e.g. 12345 gives [345, 12]; below
	 * 1000 the thousands slot stays 0.
	 */
	public static int[] number2TokenThousands(int number) {
		int[] returnValue = new int[2];
		int numberToUse = number;
		// thousands hundreds tens ones
		if (numberToUse >= 1000) {
			returnValue[1] = numberToUse / 1000;
		}
		// take 1000 out
		numberToUse = numberToUse - ((numberToUse / 1000) * 1000);
		returnValue[0] = numberToUse;

		return returnValue;
	}

	/**
	 * Returns [ones, tens, hundreds]. Without single digits the tens slot is used only from 20 up,
	 * so 347 gives [7, 4, 3] while 315 gives [15, 0, 3]; with single digits 315 gives [5, 1, 3].
	 * Numbers of 1000 or more leave more than one digit in the hundreds slot, e.g. 1234 puts 12
	 * there.
	 */
	public static int[] number2VoiceTokens(int number, boolean isSingleDigitsRequired) {
		int[] returnValue = new int[3];
		int numberToUse = number;
		// not single digits can be returned as words with more than one string
		if (isSingleDigitsRequired == false) {

			// hundreds tens ones
			if (numberToUse >= 100) {
				returnValue[2] = numberToUse / 100;
			}
			// take 100 out
			numberToUse = numberToUse - ((numberToUse / 100) * 100);
			// Below 20 the whole remainder stays in the ones slot, because converNumber2Voice has
			// a separate sound for each of 10 to 19.
			if (numberToUse >= 20) {
				returnValue[1] = numberToUse / 10;
				numberToUse = numberToUse - ((numberToUse / 10) * 10);
			}

			returnValue[0] = numberToUse;
		} else {
			// only single digits directly for numbers from 0-9
			// hundreds tens ones
			returnValue[2] = numberToUse / 100;
			// take 100 out
			numberToUse = numberToUse - ((numberToUse / 100) * 100);
			returnValue[1] = numberToUse / 10;
			// take 10 out
			numberToUse = numberToUse - ((numberToUse / 10) * 10);
			returnValue[0] = numberToUse;
		}

		return returnValue;
	}

	/**
	 * Maps 0 to 20 and the round tens 30 to 90 to raw sound resources and returns -1 for anything
	 * else, such as 25 or 100. A tens token from number2VoiceTokens is a single digit, so 4
	 * resolves to the four sound and only 40 reaches the forty sound.
	 */
	public static int converNumber2Voice(int number) {
		int rResource = -1;// default value
		switch (number) {
			case 0:
				rResource = R.raw.n0;
				break;
			case 1:
				rResource = R.raw.n1;
				break;
			case 2:
				rResource = R.raw.n2;
				break;
			case 3:
				rResource = R.raw.n3;
				break;
			case 4:
				rResource = R.raw.n4;
				break;

			case 5:
				rResource = R.raw.n5;
				break;

			case 6:
				rResource = R.raw.n6;
				break;

			case 7:
				rResource = R.raw.n7;
				break;

			case 8:
				rResource = R.raw.n8;
				break;

			case 9:
				rResource = R.raw.n9;
				break;

			case 10:
				rResource = R.raw.n10;
				break;

			case 11:
				rResource = R.raw.n11;
				break;

			case 12:
				rResource = R.raw.n12;
				break;

			case 13:
				rResource = R.raw.n13;
				break;

			case 14:
				rResource = R.raw.n14;
				break;

			case 15:
				rResource = R.raw.n15;
				break;

			case 16:
				rResource = R.raw.n16;
				break;

			case 17:
				rResource = R.raw.n17;
				break;

			case 18:
				rResource = R.raw.n18;
				break;

			case 19:
				rResource = R.raw.n19;
				break;

			case 20:
				rResource = R.raw.n20;
				break;

			case 30:
				rResource = R.raw.n30;
				break;

			case 40:
				rResource = R.raw.n40;
				break;

			case 50:
				rResource = R.raw.n50;
				break;

			case 60:
				rResource = R.raw.n60;
				break;

			case 70:
				rResource = R.raw.n70;
				break;

			case 80:
				rResource = R.raw.n80;
				break;

			case 90:
				rResource = R.raw.n90;
				break;

			default:
				break;
		}
		return rResource;
	}

	public static String latLongZoomToTilePath(double latitude, double longitude, int zoom) {
		// world_tiles is 2^(17 - zoom): zoom 17 gives 1 tile, zoom 15 gives 4 per axis.
		int world_tiles = (int) Math.pow(2, 17 - zoom);
		// x grows west to east from 0 at longitude -180 to world_tiles at +180; y is the Mercator
		// ordinate, world_tiles / 2 at the equator and smaller toward the north. Example at zoom
		// 15, latitude 0, longitude 0: x = 4 / 360 * 180 = 2.0 and y = 2.0, so the path is
		// "15/0/2/0/2.png".
		double x = world_tiles / 360.0 * (180 + longitude);
		double tiles_pre_radian = world_tiles / (2 * Math.PI);
		double e = Math.sin(latitude * (1 / 180.0 * Math.PI));
		double y = (world_tiles / 2.0) + (.5 * Math.log((1 + e) / (1 - e)) * (-tiles_pre_radian));
		// The cast applies before %, so the integer part is taken first; longitude 180 gives x
		// equal to world_tiles and wraps to tile 0.
		int tileX = (int) x % world_tiles;
		int tileY = (int) y % world_tiles;
		// Each index is split into a directory (index / 1024) and a file (index % 1024);
		// getTileXFromTilePath and getTileYFromTilePath reverse this.
		return new StringBuilder(String.valueOf(zoom)).append("/").append(tileX / 1024).append("/")
		        .append(tileX % 1024).append("/").append(tileY / 1024).append("/")
		        .append(tileY % 1024).append(".png").toString();
	}

	/**
	 * Fractional tile column used by moveCenterPoint; its integer part is the tile and its
	 * fraction goes to calcOffsetX.
	 */
	public static double longitudeZoomToTileX(double longitude, int zoom) {
		int world_tiles = (int) Math.pow(2, 17 - zoom);
		double x = world_tiles / 360.0 * (180 + longitude);
		return x;
	}

	/**
	 * Pixel offset inside a 256-pixel tile taken from the fractional part, 0 to 255; e.g. 2.5
	 * gives 128.
	 */
	public static int calcOffsetX(double x) {
		return (int) ((x - Math.floor(x)) * 256.0);
	}

	public static int calcOffsetY(double y) {
		return (int) ((y - Math.floor(y)) * 256.0);
	}

	/**
	 * Same Mercator ordinate as in latLongZoomToTilePath, returned unrounded.
	 */
	public static double latitudeZoomToTileY(double latitude, int zoom) {
		int world_tiles = (int) Math.pow(2, 17 - zoom);
		double tiles_pre_radian = world_tiles / (2 * Math.PI);
		double e = Math.sin(latitude * (1 / 180.0 * Math.PI));
		double y = (world_tiles / 2.0) + (.5 * Math.log((1 + e) / (1 - e)) * (-tiles_pre_radian));
		return y;
	}

	/**
	 * Path of the tile one column to the right (tileX + 1) of the one holding the point. At zoom
	 * 17 there is only one tile, so the plain path is returned instead.
	 */
	public static String latLongZoomToTileOnRightPath(double latitude, double longitude, int zoom) {
		String returnTilePath;
		if (zoom == 17) {
			returnTilePath = latLongZoomToTilePath(latitude, longitude, zoom);
		} else {

			int world_tiles = (int) Math.pow(2, 17 - zoom);
			double x = world_tiles / 360.0 * (180 + longitude);
			double tiles_pre_radian = world_tiles / (2 * Math.PI);
			double e = Math.sin(latitude * (1 / 180.0 * Math.PI));
			double y = (world_tiles / 2.0) + (.5 * Math.log((1 + e) / (1 - e)) * (-tiles_pre_radian));
			int tileX = ((int) x % world_tiles) + 1;
			int tileY = (int) y % world_tiles;
			returnTilePath = new StringBuilder(String.valueOf(zoom)).append("/")
			        .append(tileX / 1024).append("/").append(tileX % 1024).append("/")
			        .append(tileY / 1024).append("/").append(tileY % 1024).append(".png")
			        .toString();
		}
		return returnTilePath;
	}

	/**
	 * Same as the right-hand variant but with tileX - 1.
	 */
	public static String latLongZoomToTileOnLeftPath(double latitude, double longitude, int zoom) {
		String returnTilePath;
		if (zoom == 17) {
			returnTilePath = latLongZoomToTilePath(latitude, longitude, zoom);
		} else {

			int world_tiles = (int) Math.pow(2, 17 - zoom);
			double x = world_tiles / 360.0 * (180 + longitude);
			double tiles_pre_radian = world_tiles / (2 * Math.PI);
			double e = Math.sin(latitude * (1 / 180.0 * Math.PI));
			double y = (world_tiles / 2.0) + (.5 * Math.log((1 + e) / (1 - e)) * (-tiles_pre_radian));
			int tileX = ((int) x % world_tiles) - 1;
			int tileY = (int) y % world_tiles;
			returnTilePath = new StringBuilder(String.valueOf(zoom)).append("/")
			        .append(tileX / 1024).append("/").append(tileX % 1024).append("/")
			        .append(tileY / 1024).append("/").append(tileY % 1024).append(".png")
			        .toString();
		}
		return returnTilePath;
	}

	/**
	 * Tile one row lower on the map, since y increases southward: tileY + 1.
	 */
	public static String latLongZoomToTileBelowPath(double latitude, double longitude, int zoom) {
		String returnTilePath;
		if (zoom == 17) {
			returnTilePath = latLongZoomToTilePath(latitude, longitude, zoom);
		} else {

			int world_tiles = (int) Math.pow(2, 17 - zoom);
			double x = world_tiles / 360.0 * (180 + longitude);
			double tiles_pre_radian = world_tiles / (2 * Math.PI);
			double e = Math.sin(latitude * (1 / 180.0 * Math.PI));
			double y = (world_tiles / 2.0) + (.5 * Math.log((1 + e) / (1 - e)) * (-tiles_pre_radian));
			int tileX = (int) x % world_tiles;
			int tileY = ((int) y % world_tiles) + 1;
			returnTilePath = new StringBuilder(String.valueOf(zoom)).append("/")
			        .append(tileX / 1024).append("/").append(tileX % 1024).append("/")
			        .append(tileY / 1024).append("/").append(tileY % 1024).append(".png")
			        .toString();
		}
		return returnTilePath;
	}

	/**
	 * Tile one row higher: tileY - 1.
	 */
	public static String latLongZoomToTileAbovePath(double latitude, double longitude, int zoom) {
		String returnTilePath;
		if (zoom == 17) {
			returnTilePath = latLongZoomToTilePath(latitude, longitude, zoom);
		} else {

			int world_tiles = (int) Math.pow(2, 17 - zoom);
			double x = world_tiles / 360.0 * (180 + longitude);
			double tiles_pre_radian = world_tiles / (2 * Math.PI);
			double e = Math.sin(latitude * (1 / 180.0 * Math.PI));
			double y = (world_tiles / 2.0) + (.5 * Math.log((1 + e) / (1 - e)) * (-tiles_pre_radian));
			int tileX = (int) x % world_tiles;
			int tileY = ((int) y % world_tiles) - 1;
			returnTilePath = new StringBuilder(String.valueOf(zoom)).append("/")
			        .append(tileX / 1024).append("/").append(tileX % 1024).append("/")
			        .append(tileY / 1024).append("/").append(tileY % 1024).append(".png")
			        .toString();
		}
		return returnTilePath;
	}

	/**
	 * Right and one row lower: both indices + 1; the result is logged at info level.
	 */
	public static String latLongZoomToTileDiagBelowRightPath(double latitude, double longitude,
	        int zoom) {
		String returnTilePath;
		if (zoom == 17) {
			returnTilePath = latLongZoomToTilePath(latitude, longitude, zoom);
		} else {

			int world_tiles = (int) Math.pow(2, 17 - zoom);
			double x = world_tiles / 360.0 * (180 + longitude);
			double tiles_pre_radian = world_tiles / (2 * Math.PI);
			double e = Math.sin(latitude * (1 / 180.0 * Math.PI));
			double y = (world_tiles / 2.0) + (.5 * Math.log((1 + e) / (1 - e)) * (-tiles_pre_radian));
			int tileX = ((int) x % world_tiles) + 1;
			int tileY = ((int) y % world_tiles) + 1;
			returnTilePath = new StringBuilder(String.valueOf(zoom)).append("/")
			        .append(tileX / 1024).append("/").append(tileX % 1024).append("/")
			        .append(tileY / 1024).append("/").append(tileY % 1024).append(".png")
			        .toString();
		}
		Log.i(Utils.class.getName(), "latLongZoomToTileDiagBelowRightPath returns "
		        + returnTilePath);
		return returnTilePath;
	}

	/**
	 * Left and lower: tileX - 1, tileY + 1.
	 */
	public static String latLongZoomToTileDiagBelowLeftPath(double latitude, double longitude,
	        int zoom) {
		String returnTilePath;
		if (zoom == 17) {
			returnTilePath = latLongZoomToTilePath(latitude, longitude, zoom);
		} else {

			int world_tiles = (int) Math.pow(2, 17 - zoom);
			double x = world_tiles / 360.0 * (180 + longitude);
			double tiles_pre_radian = world_tiles / (2 * Math.PI);
			double e = Math.sin(latitude * (1 / 180.0 * Math.PI));
			double y = (world_tiles / 2.0) + (.5 * Math.log((1 + e) / (1 - e)) * (-tiles_pre_radian));
			int tileX = ((int) x % world_tiles) - 1;
			int tileY = ((int) y % world_tiles) + 1;
			returnTilePath = new StringBuilder(String.valueOf(zoom)).append("/")
			        .append(tileX / 1024).append("/").append(tileX % 1024).append("/")
			        .append(tileY / 1024).append("/").append(tileY % 1024).append(".png")
			        .toString();
		}
		return returnTilePath;
	}

	/**
	 * Left and higher: both indices - 1.
	 */
	public static String latLongZoomToTileDiagAboveLeftPath(double latitude, double longitude,
	        int zoom) {
		String returnTilePath;
		if (zoom == 17) {
			returnTilePath = latLongZoomToTilePath(latitude, longitude, zoom);
		} else {

			int world_tiles = (int) Math.pow(2, 17 - zoom);
			double x = world_tiles / 360.0 * (180 + longitude);
			double tiles_pre_radian = world_tiles / (2 * Math.PI);
			double e = Math.sin(latitude * (1 / 180.0 * Math.PI));
			double y = (world_tiles / 2.0) + (.5 * Math.log((1 + e) / (1 - e)) * (-tiles_pre_radian));
			int tileX = ((int) x % world_tiles) - 1;
			int tileY = ((int) y % world_tiles) - 1;
			returnTilePath = new StringBuilder(String.valueOf(zoom)).append("/")
			        .append(tileX / 1024).append("/").append(tileX % 1024).append("/")
			        .append(tileY / 1024).append("/").append(tileY % 1024).append(".png")
			        .toString();
		}
		return returnTilePath;
	}

	/**
	 * Right and higher: tileX + 1, tileY - 1; the result is also logged.
	 */
	public static String latLongZoomToTileDiagAboveRightPath(double latitude, double longitude,
	        int zoom) {
		String returnTilePath;
		if (zoom == 17) {
			returnTilePath = latLongZoomToTilePath(latitude, longitude, zoom);
		} else {

			int world_tiles = (int) Math.pow(2, 17 - zoom);
			double x = world_tiles / 360.0 * (180 + longitude);
			double tiles_pre_radian = world_tiles / (2 * Math.PI);
			double e = Math.sin(latitude * (1 / 180.0 * Math.PI));
			double y = (world_tiles / 2.0) + (.5 * Math.log((1 + e) / (1 - e)) * (-tiles_pre_radian));
			int tileX = ((int) x % world_tiles) + 1;
			int tileY = ((int) y % world_tiles) - 1;
			returnTilePath = new StringBuilder(String.valueOf(zoom)).append("/")
			        .append(tileX / 1024).append("/").append(tileX % 1024).append("/")
			        .append(tileY / 1024).append("/").append(tileY % 1024).append(".png")
			        .toString();
		}
		Log.i(Utils.class.getName(), "latLongZoomToTileDiagAboveRightPath returns "
		        + returnTilePath);
		return returnTilePath;
	}

	/**
	 * Places the marker relative to the four tiles held by mapManager. The marker is first reset
	 * to (-1, -1) and NOT_SET, then the location's own tile path and its 0 to 255 pixel offsets
	 * are computed as in latLongZoomToTilePath. The first of top-left, bottom-left, top-right and
	 * bottom-right whose path matches decides the slot; the offset is reduced by that tile's
	 * top_left_x for the two left slots and by its top_left_y for the two top slots.
	 */
	public static void setMarker(double latitude, double longitude, int zoom,
	        int trackSegmentNumber, Marker iAmHereMarker, OfflineMapManager mapManager) {

		iAmHereMarker.setX(-1);
		iAmHereMarker.setY(-1);
		iAmHereMarker.setWhichTile(OfflineMapManager.Position.NOT_SET);
		iAmHereMarker.setTrackSegmentNumber(trackSegmentNumber);
		// gets which tilepath we should paint on
		// 1st get x and y

		int world_tiles = (int) Math.pow(2, 17 - zoom);
		double x = world_tiles / 360.0 * (180 + longitude);
		double tiles_pre_radian = world_tiles / (2 * Math.PI);
		double e = Math.sin(latitude * (1 / 180.0 * Math.PI));
		double y = (world_tiles / 2.0) + (.5 * Math.log((1 + e) / (1 - e)) * (-tiles_pre_radian));
		int offsetX = (int) ((x - Math.floor(x)) * 256.0);
		int offsetY = (int) ((y - Math.floor(y)) * 256.0);
		int tileX = (int) x % world_tiles;
		int tileY = (int) y % world_tiles;
		String tilePathForThisLocation = new StringBuilder(String.valueOf(zoom)).append("/")
		        .append(tileX / 1024).append("/").append(tileX % 1024).append("/")
		        .append(tileY / 1024).append("/").append(tileY % 1024).append(".png").toString();
		// Paths hold only digits, slashes and ".png", so the case-insensitive compare acts as an
		// exact match.
		if (tilePathForThisLocation.equalsIgnoreCase(mapManager.getTopLeft().getTilePath())) {

			iAmHereMarker.setX(offsetX - mapManager.getTopLeft().getTop_left_x());
			iAmHereMarker.setY(offsetY - mapManager.getTopLeft().getTop_left_y());
			iAmHereMarker.setWhichTile(OfflineMapManager.Position.TOP_LEFT);
		} else {
			// try bottom left
			if (tilePathForThisLocation.equalsIgnoreCase(mapManager.getBottomLeft().getTilePath())) {
				iAmHereMarker.setX(offsetX - mapManager.getBottomLeft().getTop_left_x());
				iAmHereMarker.setY(offsetY);
				iAmHereMarker.setWhichTile(OfflineMapManager.Position.BOTTOM_LEFT);
			} else {
				// try top right
				if (tilePathForThisLocation
				        .equalsIgnoreCase(mapManager.getTopRight().getTilePath())) {
					iAmHereMarker.setX(offsetX);
					iAmHereMarker.setY(offsetY - mapManager.getTopRight().getTop_left_y());
					iAmHereMarker.setWhichTile(OfflineMapManager.Position.TOP_RIGHT);
				} else {
					// try bottom right
					if (tilePathForThisLocation.equalsIgnoreCase(mapManager.getBottomRight()
					        .getTilePath())) {
						iAmHereMarker.setX(offsetX);
						iAmHereMarker.setY(offsetY);
						iAmHereMarker.setWhichTile(OfflineMapManager.Position.BOTTOM_RIGHT);
					} else {
						// if outside of the 4 tiles that is painted for the location use the same
						// tile as the top left
						// and calculate close position anyway, it will be off the screen
						int tile0X = getTileXFromTilePath(mapManager.getTopLeft().getTilePath());
						int tile0Y = getTileYFromTilePath(mapManager.getTopLeft().getTilePath());

						iAmHereMarker.setX(((tileX - tile0X) * 256) + offsetX
						        - mapManager.getTopLeft().getTop_left_x());
						iAmHereMarker.setY(((tileY - tile0Y) * 256) + offsetY
						        - mapManager.getTopLeft().getTop_left_y());
						iAmHereMarker.setWhichTile(OfflineMapManager.Position.TOP_LEFT);
					}
				}
			}
		}

	}

	/**
	 * Stores only the 0 to 255 pixel offsets inside the location's tile, not the tile indices;
	 * with a null point the values are computed and nothing is stored.
	 */
	public static void setPointOnTile(double latitude, double longitude, int zoom,
	        Point pointToPopulate) {

		// 1st get x and y
		int world_tiles = (int) Math.pow(2, 17 - zoom);
		double x = world_tiles / 360.0 * (180 + longitude);
		double tiles_pre_radian = world_tiles / (2 * Math.PI);
		double e = Math.sin(latitude * (1 / 180.0 * Math.PI));
		double y = (world_tiles / 2.0) + (.5 * Math.log((1 + e) / (1 - e)) * (-tiles_pre_radian));
		int offsetX = (int) ((x - Math.floor(x)) * 256.0);
		int offsetY = (int) ((y - Math.floor(y)) * 256.0);

		if (pointToPopulate != null) {
			pointToPopulate.setX(offsetX);
			pointToPopulate.setY(offsetY);
		}

	}

	/**
	 * Sets every slot to null so the array stops referencing its elements; a null array is
	 * ignored.
	 */
	public static void nullArray(Object[] array) {
		if (array != null) {
			for (int indexArray = 0; indexArray < array.length; indexArray++) {
				array[indexArray] = null;
			}
		}
	}

	/**
	 * Reads the second and third path segments back into a tile column: "15/0/2/0/2.png" gives 0 *
	 * 1024 + 2 = 2. Returns -1 when the path has fewer than three segments; a non-numeric segment
	 * makes parseInt throw NumberFormatException.
	 */
	public static int getTileXFromTilePath(String path) {
		int tileX = -1;
		StringTokenizer sT = new StringTokenizer(path, "/");
		if (sT.hasMoreTokens()) {
			// consume zoom
			sT.nextToken();
			if (sT.hasMoreTokens()) {
				// 1 section of tilex
				int dirX = Integer.parseInt(sT.nextToken());
				if (sT.hasMoreTokens()) {
					int fileX = Integer.parseInt(sT.nextToken());
					tileX = (dirX * 1024) + fileX;
				}
			}
		}
		return tileX;
	}

	/**
	 * Skips the zoom and both column segments, then joins the fourth segment with the fifth one's
	 * text before its first '.', so "15/3/5/1/7.png" gives 1 * 1024 + 7 = 1031. Returns -1 when
	 * there is no fifth segment.
	 */
	public static int getTileYFromTilePath(String path) {
		int tileY = -1;
		StringTokenizer sT = new StringTokenizer(path, "/");
		if (sT.hasMoreTokens()) {
			// consume zoom
			sT.nextToken();
			if (sT.hasMoreTokens()) {
				if (sT.hasMoreTokens()) {
					if (sT.hasMoreTokens()) {
						// skip both sections of tilex
						sT.nextToken();
						sT.nextToken();
						int dirY = Integer.parseInt(sT.nextToken());
						if (sT.hasMoreTokens()) {
							String fullFileName = sT.nextToken();
							int fileY = Integer.parseInt(fullFileName.substring(0,
							        fullFileName.indexOf('.')));
							tileY = (dirY * 1024) + fileY;
						}
					}
				}
			}
		}
		return tileY;
	}

	/**
	 * Loads the map file register, preferring the copy on the SD card; only when that read yields
	 * no bytes is the bundled raw resource read and then written to the SD card, so later calls
	 * take the first branch. Both sources share one 200000-byte buffer, so content past that size
	 * is not read.
	 */
	public static List<MapFileRegisterInfo> populateMapFiles(Context ctx) {
		List<MapFileRegisterInfo> mFiles = new ArrayList<MapFileRegisterInfo>();
		InputStream inputStream;
		int fileLength;
		byte[] buffer = new byte[200000];
		// attempt to get file from SDCard if already been filtered to location
		fileLength = SDCardAccessManager.getSDCardManager().readFile(
		        "/Traindiary/files/mapFilesRegister.txt", buffer);
		// if no file on sdcard reads from raw
		if (fileLength > 0) {
			parseMapFileRegister(mFiles, buffer, fileLength);
		} else {
			inputStream = ctx.getResources().openRawResource(R.raw.map_files_register);
			if (inputStream != null) {

				try {
					// One read may return less than the resource holds, so reading goes on to its end.
					int bytesRead;
					fileLength = 0;
					// Stops when the buffer is full or read returns -1 at the end of the stream;
					// the fullness check also keeps the requested length above 0.
					while (fileLength < buffer.length
					        && (bytesRead = inputStream.read(buffer, fileLength, buffer.length - fileLength)) > 0) {
						fileLength += bytesRead;
					}
				} catch (IOException e) {
					// The failure is only printed; the bytes read so far are still parsed and
					// copied to the SD card.
					e.printStackTrace();
				} finally {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				parseMapFileRegister(mFiles, buffer, fileLength);
				// write it to SDcard for future use
				SDCardAccessManager.getSDCardManager().writeFile(
				        "/Traindiary/files/mapFilesRegister.txt", buffer, 0, fileLength);
			}
		}
		buffer = null;
		return mFiles;
	}

	private static void parseMapFileRegister(List<MapFileRegisterInfo> mFiles, byte[] buffer,
	        int fileLength) {
		// Decodes with the platform default charset; StringTokenizer skips empty lines, and lines
		// that parseFileRegisterRecord rejects with null are dropped.
		String bufferString = new String(buffer, 0, fileLength);
		StringTokenizer newLineST = new StringTokenizer(bufferString, "\n");
		while (newLineST.hasMoreTokens()) {
			MapFileRegisterInfo fileInfo = MapFileRegisterInfo.parseFileRegisterRecord(newLineST
			        .nextToken());
			if (fileInfo != null) {
				mFiles.add(fileInfo);
			}
		}

	}

	/**
	 * Converts a Google Maps zoom to the tile zoom used here, which counts the other way: Google
	 * zoom 15 gives 2, and anything above 17 is clamped to 0.
	 */
	public static int googleMapZoomToMapTileZoom(int googleMapZoom) {
		int tilesZoom = 17 - googleMapZoom;
		if (tilesZoom < 0) {
			tilesZoom = 0;
		}
		return tilesZoom;
	}

	/**
	 * Puts a space before every upper-case character except the first: "MapFileRegister" becomes
	 * "Map File Register" and "GPSData" becomes "G P S Data". Null and empty input are returned
	 * unchanged.
	 */
	public static String insertSpacesBeforeUpper(String in) {
		StringBuffer inB;
		if (in == null) {
			return null;
		}
		if (in.length() == 0) {
			return in;
		}
		inB = new StringBuffer(in.length());
		inB.append(in.charAt(0));
		for (int index = 1; index < in.length(); index++) {
			char c = in.charAt(index);
			if (Character.isUpperCase(c))
				inB.append(" ");
			inB.append(c);
		}
		return inB.toString();
	}

	/**
	 * Steps between panels in the swipe direction. A MainTabActivity has only the map image and
	 * graph panels; other activities also have a details panel. Going right steps details to graph
	 * and graph to map; going left steps map to graph and, where details exist, graph to details.
	 * The activity must be a BaseTabActivity, since it is cast to one.
	 */
	public static void toggleGraphMapDetails(Activity currentActivity, boolean isRight) {
		RelativeLayout imageLayout;
		RelativeLayout graphLayout;
		RelativeLayout detailLayout = null;
		if (currentActivity instanceof MainTabActivity) {
			imageLayout = (RelativeLayout) currentActivity.findViewById(R.id.main_layout_image);
			graphLayout = (RelativeLayout) currentActivity.findViewById(R.id.main_layout_graph);
		} else {
			imageLayout = (RelativeLayout) currentActivity.findViewById(R.id.login_layout_image02);
			graphLayout = (RelativeLayout) currentActivity.findViewById(R.id.login_layout_graph02);
			detailLayout = (RelativeLayout) currentActivity
			        .findViewById(R.id.login_layout_details02);
		}

		// The zoom-and-refresh overlay is shown only while the map image is shown.
		LinearLayout refreshMapLayout = (LinearLayout) currentActivity
		        .findViewById(R.id.main_layout_zoom_and_refresh_overlay);

		if (isRight) {
			if (detailLayout != null && detailLayout.getVisibility() == View.VISIBLE) {
				graphLayout.setVisibility(View.VISIBLE);
				detailLayout.setVisibility(View.INVISIBLE);
				imageLayout.setVisibility(View.INVISIBLE);
				refreshMapLayout.setVisibility(View.INVISIBLE);
			} else {
				if (graphLayout != null && graphLayout.getVisibility() == View.VISIBLE) {
					graphLayout.setVisibility(View.INVISIBLE);
					if (detailLayout != null) {
						detailLayout.setVisibility(View.INVISIBLE);
					}
					imageLayout.setVisibility(View.VISIBLE);
					refreshMapLayout.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (graphLayout != null && graphLayout.getVisibility() == View.VISIBLE) {
				if (detailLayout != null) {
					graphLayout.setVisibility(View.INVISIBLE);
					detailLayout.setVisibility(View.VISIBLE);
					imageLayout.setVisibility(View.INVISIBLE);
					refreshMapLayout.setVisibility(View.INVISIBLE);
				}
			} else {
				// Leaving the map also stops automatic refresh: the download thread gets
				// AUTO_REFRESH_STOP when it exists, and the auto-refresh checkbox is unchecked to
				// match.
				if (imageLayout != null && imageLayout.getVisibility() == View.VISIBLE) {
					imageLayout.setVisibility(View.INVISIBLE);
					graphLayout.setVisibility(View.VISIBLE);
					if (detailLayout != null) {
						detailLayout.setVisibility(View.INVISIBLE);
					}
					refreshMapLayout.setVisibility(View.INVISIBLE);

					Message message = new Message();
					message.what = MapDownloadLoopThread.AUTO_REFRESH_STOP;
					if (((BaseTabActivity) currentActivity).getMapDownloadLoopThread() != null) {
						((BaseTabActivity) currentActivity).getMapDownloadLoopThread().mHandler
						        .sendMessage(message);
					}
					CheckBox isAutoRefreshMap = ((CheckBox) currentActivity
					        .findViewById(R.id.main_checkbox_isautorefreshmap));
					if (isAutoRefreshMap != null) {
						isAutoRefreshMap.setChecked(false);
					}

				}
			}

		}
		// at any case reset the overlay alpha
		((BaseTabActivity) currentActivity).setupImageOverlayVariableAlpha(0);
	}

	/**
	 * Shifts the map centre by a percentage of the way to the neighbouring tile in each requested
	 * direction and asks the download thread to redraw there. Nothing happens when the activity
	 * has no centre point. Only LEFT and RIGHT move the longitude and only TOP and BOTTOM move the
	 * latitude; any other direction leaves that axis unchanged.
	 */
	public static void moveCenterPoint(BaseTabActivity currentActivity,
	        Direction horizDirection, Direction vertDirection, int percentX, int percentY) {
		GPSData currentCenterPoint = currentActivity.getCenterPoint();
		int currentZoom = Utils.googleMapZoomToMapTileZoom(currentActivity.getCurrentMapZoom()
		        .getIntValue());
		if (currentCenterPoint != null) {
			double curLat = Double.parseDouble(currentCenterPoint.getLatitude());
			double curLong = Double.parseDouble(currentCenterPoint.getLongitude());

			// begin translation code
			int world_tiles = (int) Math.pow(2, 17 - currentZoom);
			double currentY = Utils.latitudeZoomToTileY(curLat, currentZoom);
			double currentX = Utils.longitudeZoomToTileX(curLong, currentZoom);
			// Finds the current tile and the pixel offsets within it; the tile index is then moved
			// one step in each requested direction.
			int tileX = (int) currentX % world_tiles;
			int tileY = (int) currentY % world_tiles;

			int newY = tileY;
			int newX = tileX;
			int offsetX = Utils.calcOffsetX(currentX);
			int offsetY = Utils.calcOffsetY(currentY);
			if (horizDirection == Direction.LEFT) {
				newX -= 1;
			} else if (horizDirection == Direction.RIGHT) {
				newX += 1;
			}
			if (vertDirection == Direction.TOP) {
				newY -= 1;
			} else if (vertDirection == Direction.BOTTOM) {
				newY += 1;
			}

			// inverse Mercator projection from tile coordinates
			double latRad = 2d * (newY + (((double) offsetY) / OfflineMapManager.WINDOW_HEIGHT))
			        / world_tiles - 1d;
			// With the shifted row plus offsetY / WINDOW_HEIGHT scaled to the -1..1 range above,
			// this and the next line invert the Mercator mapping to a latitude; the longitude
			// below uses the shifted column plus offsetX / WINDOW_WIDTH, in the same frame as
			// latitudeZoomToTileY and longitudeZoomToTileX.
			latRad = Math.exp(-latRad * 2d * Math.PI);
			double newLat = (Math.asin((latRad - 1) / (1 + latRad))) * (180 / Math.PI);
			// Only a share of the distance to that neighbouring point is used: with percentX 50
			// and newLong - curLong = 0.02 the move is 0.01. Absolute values are taken so the sign
			// comes only from the direction checks below.
			double delta_lat = Math.abs(((newLat - curLat) * percentY) / 100);
			double newLong = (2d * (newX + (((double) offsetX) / OfflineMapManager.WINDOW_WIDTH))
			        / world_tiles - 1d)
			        * 180;
			double delta_long = Math.abs((percentX / 100d) * (newLong - curLong));
			Log.i(Utils.class.getName(), "curLat= " + curLat + " newLat=" + newLat + " delta_lat="
			        + delta_lat + "percentY= " + percentY + " vertDirection= " + vertDirection
			        + "\n" + " curLong=" + curLong + " newLong=" + newLong + " Delta_long="
			        + delta_long + "percentX= " + percentX + " horizDirection=" + horizDirection
			        + "\n" + " currentZoom=" + currentZoom);

			// LEFT adds to the longitude and RIGHT subtracts; TOP subtracts from the latitude and
			// BOTTOM adds.
			if (horizDirection == Direction.LEFT) {
				curLong += delta_long;
			} else if (horizDirection == Direction.RIGHT) {
				curLong -= delta_long;
			}
			if (vertDirection == Direction.TOP) {
				curLat -= delta_lat;
			} else if (vertDirection == Direction.BOTTOM) {
				curLat += delta_lat;
			}

			// The activity's centre point object is changed in place and is then sent as the
			// message payload.
			currentCenterPoint.setLatitude(curLat + "");
			currentCenterPoint.setLongitude(curLong + "");

			// The overlay alpha is set to 128 before REFRESH_MAP_MANUAL is sent, and the send
			// happens only when a download thread exists; toggleGraphMapDetails sets the alpha
			// back to 0.
			Message message = new Message();
			message.what = MapDownloadLoopThread.REFRESH_MAP_MANUAL;
			message.obj = currentCenterPoint;
			// set transparency to background layer
			currentActivity.setupImageOverlayVariableAlpha(128);
			// ask the map download thread to move to the new center
			if (currentActivity.getMapDownloadLoopThread() != null) {
				currentActivity.getMapDownloadLoopThread().mHandler.sendMessage(message);
			}

		}
	}

	/**
	 * Case-insensitive lookup of the image for an event type; "walk" uses the hike image and
	 * anything else the unknown one. type must not be null, since equalsIgnoreCase is called on
	 * it.
	 */
	public static int eventTypeToImageId(String type) {
		int returnImageId = R.drawable.unknown;
		if (type.equalsIgnoreCase(EVENT_TYPE_DRIVE)) {
			returnImageId = R.drawable.drive;
		} else if (type.equalsIgnoreCase(EVENT_TYPE_RIDE)) {
			returnImageId = R.drawable.ride;
		} else if (type.equalsIgnoreCase(EVENT_TYPE_RUN)) {
			returnImageId = R.drawable.run;
		} else if (type.equalsIgnoreCase(EVENT_TYPE_WALK)) {
			returnImageId = R.drawable.hike;
		}
		return returnImageId;
	}

	/**
	 * Samples speed once per whole distance unit, kilometres per the comments. The array is sized
	 * from the last location's distance as floor(d) + 1, with slot 0 fixed at 0, and walking the
	 * list in order, the first location past each next whole unit fills that slot. Example:
	 * distances 0.5, 1.2, 2.7, 2.9 give length 3, slot 1 from the 1.2 point and slot 2 from the
	 * 2.7 point. Null or empty input gives an empty array.
	 */
	public static float[] getSpeedsArrayByLocations(List<GPSData> locations) {
		float[] speedsEachKm;
		if (locations != null && locations.size() > 0) {
			double lastDistance = locations.get(locations.size() - 1).getDistanceFromStart();
			// we have 0 value as the first element
			speedsEachKm = new float[(int) Math.floor(lastDistance) + 1];
			speedsEachKm[0] = 0f;
			int previousKm = 1;
			for (GPSData loc : locations) {
				// one km. equal 1000meters
				if (loc.getDistanceFromStart() > previousKm) {
					// Each location fills at most one slot, so a step across two units fills the
					// lower slot and leaves the next to a later location.
					speedsEachKm[previousKm] = (float) loc.getSpeed();
					previousKm++;
				}
			}
		} else {
			speedsEachKm = new float[0];
		}
		return speedsEachKm;
	}

	/**
	 * Same sampling as getSpeedsArrayByLocations, storing altitude instead of speed.
	 */
	public static float[] getAltitudesArrayByLocations(List<GPSData> locations) {
		float[] altitudesEachKm;
		if (locations != null && locations.size() > 0) {
			double lastDistance = locations.get(locations.size() - 1).getDistanceFromStart();
			// we have 0 value as the first element
			altitudesEachKm = new float[(int) Math.floor(lastDistance) + 1];
			altitudesEachKm[0] = 0f;
			int previousKm = 1;
			for (GPSData loc : locations) {
				// one km. equal 1000meters
				if (loc.getDistanceFromStart() > previousKm) {
					altitudesEachKm[previousKm] = (float) loc.getAltitude();
					previousKm++;
				}
			}
		} else {
			altitudesEachKm = new float[0];
		}
		return altitudesEachKm;
	}

}
