/*
 * Captures a screen region on each call, cuts it into square chunks, compares each chunk with the
 * filter's stored copy, and passes changed chunks to a ScreenChunkProcessor. The constructor picks
 * native or pure-Java filtering and grabbing once. Each processChanges call then chooses between a
 * JNI grab and a pixel copy through MultiScreenMapper. On Windows Vista and later with JNI
 * grabbing, it probes near the pointer for places where native and mapper pixels disagree. It
 * skips chunks in that area during the main pass and sends the area in a nested second pass. LOCK
 * serialises whole calls; NATIVE_LOCK covers the grab and filtering.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.util.BoundingBox;
import com.syrorio.sdesktop.util.HumanInputTracker;
import com.syrorio.shelp.util.OS;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.FilteringUtil;
import com.syrorio.utils.IntArrayScreenUtil;
import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.MousePositionUtil;
import com.syrorio.utils.NativeFilteringUtil;
import com.syrorio.utils.NativeScreenUtil;
import com.syrorio.utils.NativeUtils;
import com.syrorio.utils.NonNativeFilteringUtil;
import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.ScreenUtil;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.Random;

public class ScreenChunkGrabber implements GC {
	MultiScreenMapper mscreens;
	NativeUtils nutils;
	MousePositionUtil mouseUtil = new MousePositionUtil();
	HumanInputTracker inputTracker = null;
	FilteringUtil filter;
	NativeScreenUtil ngrab;
	
	/**
	 * Guards initModes and every processChanges call, so lineParity, the probe throttle and the
	 * filter are never used by two grab cycles at once.
	 */
	private Object LOCK = new Object();
	/**
	 * Held from choosing the grab source through chunksFinished; the nested contextual pass takes
	 * it again only after the outer section has released it.
	 */
	private Object NATIVE_LOCK = new Object(); // so that we sync the calls to the distinct native objects
	
	/**
	 * Native array ID allocated in the constructor and passed to NativeFilteringUtil.getInstance,
	 * so each grabber gets its own native filter storage.
	 */
	int myNativeInstance;
	
	/**
	 * These flags are set only in initModes and only when JNI grabbing works: onAnyWindows enables
	 * the negative-coordinate device check, and allowWindowsContextualNonNativeGrabs enables
	 * pointer probing in processChanges.
	 */
	boolean onVistaOrAbove = false;
	boolean onAnyWindows = false;
	boolean allowWindowsContextualNonNativeGrabs = false;

	
	/**
	 * The native array ID must exist before initModes asks for a filter bound to it. A missing
	 * NativeUtils is only logged; pointer lookups then fall back to MousePositionUtil and caret
	 * lookups return null.
	 */
	public ScreenChunkGrabber(HumanInputTracker inputTracker) throws AWTException {
		this.inputTracker = inputTracker;
		mscreens = new MultiScreenMapper();
		
		nutils = NativeUtils.getInstance();
		if (nutils==null) System.out.println("[ScreenChunkGrabber] NativeUtils not loaded");
		
		myNativeInstance = NativeFilteringUtil.WARNING_NEW_NATIVE_ARRAY();
		
		
		System.out.println("[ScreenChunkGrabber] Allocated new native array ID for filtering - "+myNativeInstance);
		
		initModes();
		
	}
	
	private void initModes() {
		synchronized(LOCK) {

			/** Setting up filtering **/
			filter = NativeFilteringUtil.getInstance(myNativeInstance);
			// A native filter that reports it isn't working is dropped here, so the fallback below
			// replaces it with the non-native one.
			if (filter!=null) {
				if (!filter.workingOK())
					filter = null;
			}
			if (filter==null || CentralDebugging.SCR_FORCE_NON_NATIVE_FILTERING) {
				filter = new NonNativeFilteringUtil();
				System.out.println("[ScreenChunkGrabber] Using non-native filtering");
			} else
				System.out.println("[ScreenChunkGrabber] Using native filtering");
			
			
			/** Setting up grabbing **/
			ngrab = NativeScreenUtil.getInstance();
			// A JNI grabber that fails its self-check is dropped, which sends every later grab
			// through the mapper.
			if (ngrab!=null) {
				if (!ngrab.workingOK())
					ngrab = null;
			}
			
			if (ngrab==null)
				System.out.println("[ScreenChunkGrabber] Using non-jni screen grabbing");
			else {
				System.out.println("[ScreenChunkGrabber] Using jni screen grabbing");
				
				/** Set up windows contextual grabbing feature **/
				System.out.println("[ScreenChunkGrabber] Checking OS for contextual grabs");
				// These checks sit inside the JNI branch, so with non-JNI grabbing every
				// Windows-specific feature stays off.
				if (OS.isWindows())
					onAnyWindows = true;
				if (OS.isWindowsVistaOrAbove()) {
					System.out.println("[ScreenChunkGrabber] Contextual grabs necessary, checking pointer access");
					// Contextual grabs probe around the pointer; if neither NativeUtils nor
					// MousePositionUtil can supply it, the feature stays off.
					Point pp = getPointer();
					if (pp == null) {
						System.out.println("[ScreenChunkGrabber] Unable to do windows contextual non-native grabs because unable to fetch pointer");
					} else {
						System.out.println("[ScreenChunkGrabber] Turning on windows contextual grabs");
						onVistaOrAbove = true;
						allowWindowsContextualNonNativeGrabs = true;
					}
				} else {
					System.out.println("[ScreenChunkGrabber] Contextual grabs not necessary");
				}
			}
		}
	}
	
	
	/**
	 * Prefers NativeUtils, then MousePositionUtil; returns null when neither is available, and
	 * callers then fall back to the spec's last known position.
	 */
	public Point getPointer() {
		if (nutils!=null)
			return new Point(nutils.getPointerX(), nutils.getPointerY());
		if (mouseUtil.isAvailable()) {
			return mouseUtil.getLocation();
		}
		return null;
	}
	
	/**
	 * Only NativeUtils reports the caret; without it this returns null, which pointNear treats as
	 * never near.
	 */
	public Point getCaret() {
		if (nutils!=null)
			return new Point(nutils.getCaretX(), nutils.getCaretY());
		return null;
	}
	
	public void clearScreen() {
		filter.clearScreen();
	}
	
	public void cleanUpForShutdown() {
		mscreens.cleanUpForShutdown();
		filter.clearScreen();
		filter.releaseMemory();
	}
	
	/**
	 * Uses the JNI grabber's size when it is active, so the clamping in processChanges matches the
	 * native source; otherwise it uses the mapper, then the AWT default toolkit.
	 */
	public Dimension getScreenSize() {
		Dimension screen_size;
		if (ngrab!=null)
			screen_size = ngrab.getScreenSize();
		else {
			if (mscreens!=null)
				screen_size = mscreens.getScreenSize();
			else
				screen_size = Toolkit.getDefaultToolkit().getScreenSize();
		}
		return screen_size;
	}
	
	/**
	 * Without a mapper this returns {0, 0}.
	 */
	public int[] getValidCoord() {
		if (mscreens!=null)
			return mscreens.getValidCoord();
		else
			return new int[2];
	}
	
	/**
	 * Without a mapper every coordinate is accepted, and translateX and translateY below return
	 * their input unchanged.
	 */
	public boolean isCoordValid(int x, int y) {
		if (mscreens!=null)
			return mscreens.isCoordValid(x,y);
		else
			return true;
	}
	
	public int translateX(int x) {
		if (mscreens!=null)
			return mscreens.translateX(x);
		else return x;
	}
	
	public int translateY(int y) {
		if (mscreens!=null)
			return mscreens.translateY(y);
		else return y;
	}
	
	
	/**
	 * True for an empty array or when every value equals the first, alpha included; e.g. {5,5,5}
	 * is blank and {5,5,6} is not.
	 */
	private boolean isBlank(int[] data) {
		int len = data.length;
		if (len==0) return true;
		int same = data[0];
		boolean blankScreen = true;
		for (int si=0; si<len; si++) {
			if (data[si] != same) {
				blankScreen = false;
				break;
			}
		}
		return blankScreen;
	}
	
	
	/**
	 * Fetches the same rectangle from util, offset by grabRect's origin, and compares RGB bits
	 * only (alpha masked with 0x00ffffff) against pixels stored row by row, r.width per row.
	 * Returns false at the first difference; indices outside either array are skipped rather than
	 * counted as mismatches.
	 */
	private boolean contextMatch(int[] pixels, Rectangle r, ScreenUtil util, Rectangle grabRect) throws IOException {
		LogicalArray natpixels = util.fetchArray(r.x-grabRect.x, r.y-grabRect.y, r.width, r.height);
		
		for (int k=0; k<natpixels.getHeight(); k++) {
			int rowOffset = k*r.width;
			for (int i=0; i<natpixels.getWidth(); i++)
				try {
					if ((0x00ffffff&pixels[rowOffset+i])!=(0x00ffffff&natpixels.getXY(i,k))) {
						return false;
					}
				} catch (ArrayIndexOutOfBoundsException err) {}
		}
		
		return true;
	}
	
	/**
	 * Probe throttle: while the last call found no contextual area, probing runs at most once per
	 * 100 ms; after a hit it runs on every grab.
	 */
	boolean lastGrabSpecValid = false;
	long lastProbeTime = 0;
	
	/**
	 * @param p the location of the mouse pointer
	 */
	private GrabSpec getContextualGrabSpec(GrabSpec parent, Point p, ScreenUtil util, Rectangle grabRect) throws IOException {
		// Compares mapper pixels with util's native pixels around pointer p. Returns null when
		// they agree or all sampled pixels are blank; otherwise returns a GrabSpec for the
		// disagreeing area that copies the parent's enc, fil, comp and coldepth.
		if (CentralDebugging.SCR_NO_VISTAPLUS_CONTEXTUAL_NONNATIVE_GRABS)
			return null;
		
		if (!lastGrabSpecValid) {
			long t = System.currentTimeMillis();
			// E.g. a call 60 ms after the last probe returns null without sampling anything.
			if (t-lastProbeTime<100)
				return null;
			lastProbeTime = t;
		}
		
		boolean allBlank = true;
		boolean allMatch = true;
		
		int probeHeight = 50;
		
		Point expandFrom = null;
		
		// Six probes: columns at p.x-50, p.x and p.x+50, each 1 pixel wide and 50 tall, starting
		// at p.y-50 and p.y, so together they span rows p.y-50 to p.y+49. A probe not wholly
		// inside grabRect is skipped.
		for (int xOffset=-50; xOffset<=50; xOffset+=50) {
			for (int yOffset=-50; yOffset<=0; yOffset+=50) {
				Rectangle probeRect = new Rectangle(p.x+xOffset, p.y+yOffset, 1, probeHeight);
				if (grabRect.contains(probeRect)) {
					int[] probePixels = mscreens.getRGBPixels(probeRect, false);
					if (probePixels.length==0)
						continue;
					try {
						if (allBlank) {
							if (!isBlank(probePixels)) {
								allBlank = false;
							}
						}
						// Only the first mismatching probe sets expandFrom; later probes still
						// feed the blank test.
						if (allMatch) {
							LogicalArray natpixels = util.fetchArray(probeRect.x-grabRect.x, probeRect.y-grabRect.y, probeRect.width, probeRect.height);
							for (int k=0; k<natpixels.getHeight(); k++) {
								// Probes are one pixel wide, so probe row k is index k in
								// probePixels and column 0 in the native array.
								if ((0x00ffffff&probePixels[k])!=(0x00ffffff&natpixels.getXY(0,k))) {
									allMatch = false;
									expandFrom = new Point(probeRect.x, probeRect.y+k);
									break;
								}
							}
						}
					} catch (ArrayIndexOutOfBoundsException err) {}
					
					
				}
			}
		}
		
		// If every probe was skipped, both flags stay true and null is returned too; clearing
		// lastGrabSpecValid restores the 100 ms throttle.
		if (allBlank || allMatch) {
			lastGrabSpecValid = false;
			return null;
		} else {
			// expand upward, downward, leftward and rightward from expandFrom,
			// growing the box until the native and non-native pixels match again
			// or the grab area is left
			
			int step = 100;
			int scanLength = 20;
			
			// The box starts as a 200x200 square centred on expandFrom; e.g. expandFrom (500,400)
			// gives (400,300,200,200).
			BoundingBox box = new BoundingBox(new Rectangle(expandFrom.x-step, expandFrom.y-step, step*2, step*2));
					
			Point upPoint = new Point(expandFrom);
			Rectangle upRect;
			// The first strip checked lies 2*step from expandFrom, since the point moves once here
			// and again at the loop top; e.g. from y=400 the first strip starts at y=200. The loop
			// grows while the 20-pixel strip is empty or still differs, and stops when it matches
			// or leaves grabRect.
			upPoint.y -= step;
			int[] upPixels;
			do {
				upPoint.y -= step;
				box.addPoint(upPoint);
				upRect = new Rectangle(upPoint.x, upPoint.y, 1, scanLength);
				if (!grabRect.contains(upRect))
					break;
				upPixels = mscreens.getRGBPixels(upRect, false);
			} while (upPixels.length==0 || !contextMatch(upPixels, upRect, util, grabRect));
			
			
			Point downPoint = new Point(expandFrom);
			Rectangle downRect;
			downPoint.y += step;
			int[] downPixels;
			do {
				downPoint.y += step;
				box.addPoint(downPoint);
				// The downward strip ends at downPoint, covering the 20 rows above it, so it
				// mirrors the upward strip that starts at upPoint.
				downRect = new Rectangle(downPoint.x, downPoint.y-scanLength, 1, scanLength);
				if (!grabRect.contains(downRect))
					break;
				downPixels = mscreens.getRGBPixels(downRect, false);
			} while (downPixels.length==0 || !contextMatch(downPixels, downRect, util, grabRect));
			
			
			Point leftPoint = new Point(expandFrom);
			Rectangle leftRect;
			leftPoint.x -= step;
			int[] leftPixels;
			do {
				leftPoint.x -= step;
				box.addPoint(leftPoint);
				leftRect = new Rectangle(leftPoint.x, leftPoint.y, scanLength, 1);
				if (!grabRect.contains(leftRect))
					break;
				leftPixels = mscreens.getRGBPixels(leftRect, false);
			} while (leftPixels.length==0 || !contextMatch(leftPixels, leftRect, util, grabRect));
			
			
			Point rightPoint = new Point(expandFrom);
			Rectangle rightRect;
			rightPoint.x += step;
			int[] rightPixels;
			do {
				rightPoint.x += step;
				box.addPoint(rightPoint);
				// Horizontal strips are one row high; the rightward strip ends at rightPoint,
				// while the leftward one starts at leftPoint.
				rightRect = new Rectangle(rightPoint.x-scanLength, rightPoint.y, scanLength, 1);
				if (!grabRect.contains(rightRect))
					break;
				rightPixels = mscreens.getRGBPixels(rightRect, false);
			} while (rightPixels.length==0 || !contextMatch(rightPixels, rightRect, util, grabRect));
			
			
			
			// Each point joins the box before the containment test, so the box can reach past
			// grabRect; the intersection keeps the returned area inside the grab.
			Rectangle grab = box.getRect().intersection(grabRect);
			
			// The area is in screen coordinates, like grabRect, and setting this flag lifts the
			// probe throttle for the next call.
			lastGrabSpecValid = true;
			
			return new GrabSpec(grab.x, grab.y, grab.width, grab.height, parent.enc, parent.fil, parent.comp, parent.coldepth, 0L, p, false);
			
		}
		
	}
	
	/**
	 * Checked before each chunk; when true, processing returns at once, skipping chunksFinished
	 * and endProcessingPixels.
	 */
	boolean die = false;
	
	/**
	 * Flips between 0 and 1 once per top-level grab and sets the first sampled row, so consecutive
	 * grabs check alternate rows.
	 */
	int lineParity = 0;
	/**
	 * Picks the sampled column within each 16-pixel span of a row.
	 */
	Random random = new Random();
	
	
	int[] winNativeImageDat;
	
	
	/**
	 * Holds LOCK for the whole cycle, including the nested contextual pass, and always starts a
	 * top-level grab.
	 */
	public void processChanges(GrabSpec spec, ScreenChunkProcessor proc) throws IOException {
		synchronized(LOCK) {
			processChanges_synced(spec, proc, false);
		}
	}
	
	
	/**
	 * Time of the last capability printout; it is repeated at most every 300 seconds (300*1000
	 * ms).
	 */
	long lastInfoPrintout = 0;
	
	/**
	 * When isWindowsContextualGrab is false, it brackets the work with beginProcessingPixels and
	 * endProcessingPixels and may call itself once for a contextual area. When true, it only grabs
	 * and sends that area's chunks inside the outer call's bracket.
	 */
	private void processChanges_synced(GrabSpec spec, ScreenChunkProcessor proc, boolean isWindowsContextualGrab) throws IOException {
		CentralDebugging.multiTimerStart("ScreenChunkGrabber.processChanges");
		
		int grab_x = spec.x;
		int grab_y = spec.y;
		int grab_w = spec.w;
		int grab_h = spec.h;
		int fil = spec.fil;
		
		// just adding some parity to the line skipping, that way we reduce risk of the same grabs skipped...
		// (once per grab: the contextual pass inside a grab keeps its parity)
		if (!isWindowsContextualGrab)
			lineParity = 1-lineParity;
		
		Dimension screen_size = getScreenSize();
		int scr_w = screen_size.width;
		int scr_h = screen_size.height;
		
		if (CentralDebugging.MSG_VERBOSE)
			System.out.println("Snapping, original = ("+grab_x+","+grab_y+","+grab_w+","+grab_h+")");
		
		// Clamps the area to the screen; e.g. on 1920x1080, x=-10 w=2000 becomes x=0 w=1920, and
		// x=1900 w=100 becomes w=20. Width and height are at least 1 before the upper clamp.
		grab_x = Math.max(0, grab_x);
		grab_x = Math.min(screen_size.width, grab_x);
		grab_y = Math.max(0, grab_y);
		grab_y = Math.min(screen_size.height, grab_y);
		
		grab_w = Math.max(1, grab_w);
		grab_w = Math.min(screen_size.width-grab_x, grab_w);
		grab_h = Math.max(1, grab_h);
		grab_h = Math.min(screen_size.height-grab_y, grab_h);
		
		if (CentralDebugging.MSG_VERBOSE)
			System.out.println("Snapping, new = ("+grab_x+","+grab_y+","+grab_w+","+grab_h+")");
		
		if (CentralDebugging.MSG_VERBOSE)
			Debugger.info("trying to get screen grab ("+grab_x+","+grab_y+",w"+grab_w+",h"+grab_h+") ("+grab_x+","+grab_y+","+(grab_x+grab_w)+","+(grab_y+grab_h)+") ");
		
		CentralDebugging.multiTimerSectionComplete("ScreenChunkGrabber.processChanges", "Preparation");
		
		// The nested contextual pass shares the outer call's bracket, so it must not open a new
		// one.
		if (!isWindowsContextualGrab)
			proc.beginProcessingPixels(spec);

		CentralDebugging.multiTimerSectionComplete("ScreenChunkGrabber.processChanges", "beginProcessingPixels");

		GrabSpec contextualGrabSpec = null;
		Rectangle contextualGrabRect = null;
		
		ScreenUtil screenUtil;
		
		
		synchronized (NATIVE_LOCK) {
			
			/** ScreenUtil must be instantiated either by jni or mapper, and it should be sized (w x h) **/
			try {
				
				
				// On Windows, any graphics device at negative coordinates rules out JNI grabbing
				// for this call.
				boolean problematicSetupForNative = false;
				if (onAnyWindows) {
					problematicSetupForNative = mscreens.anyNegativeCoordGraphicsDevices();
				}
				if (System.currentTimeMillis()-lastInfoPrintout>300*1000) {
					lastInfoPrintout = System.currentTimeMillis();
					if (problematicSetupForNative)
						System.out.println("[ScreenChunkGrabber] (current grab) Unable to do native grabs (negative coord devices)");
					else
						System.out.println("[ScreenChunkGrabber] (current grab) Capable of doing native grabs (graphics devices)");
					
					if (spec.useHardwareAcceleratedScreenGrabs) {
						System.out.println("[ScreenChunkGrabber] (current grab) Doing hardware accelerated grabs");
					} else {
						System.out.println("[ScreenChunkGrabber] (current grab) Doing non-native grabs");
					}
				}
				// The mapper path is taken when it is forced by debug, when there is no working
				// JNI grabber, when the spec doesn't ask for hardware-accelerated grabs, or when
				// device layout rules native out.
				if (CentralDebugging.SCR_FORCE_NON_JNI_GRAB || ngrab==null || !spec.useHardwareAcceleratedScreenGrabs || problematicSetupForNative) {
					CentralDebugging.timerStart("Screen Grab via MScreens");
					
					// Wraps the mapper's pixels as a grab_w x grab_h array, so the chunk
					// coordinates below are relative to grab_x and grab_y.
					IntArrayScreenUtil intScreenUtil = new IntArrayScreenUtil(grab_w, grab_h, mscreens.getRGBPixels(new Rectangle(grab_x, grab_y, grab_w, grab_h), false));
					screenUtil = intScreenUtil;
					
					if (!CentralDebugging.SCR_NO_CHECK_FOR_BLACK_SCREEN) {
						boolean blankScreen = intScreenUtil.isBlank();
						// A single-colour grab is retried through getRGBPixels with its flag set
						// to true, after asking the mapper to free memory.
						if (blankScreen) {
							if (CentralDebugging.SCR_GRAB_DUMP_VERBOSE)
								System.out.println("Host returned blank screen, trying non-native grab");
							mscreens.temporarilyFreeMemoryAtFutureCost();
							CentralDebugging.timerStart("MultiScreenMapper screen grab (get RGB pixels)");
							screenUtil = new IntArrayScreenUtil(grab_w, grab_h, mscreens.getRGBPixels(new Rectangle(grab_x, grab_y, grab_w, grab_h), true));
							CentralDebugging.timerStop("MultiScreenMapper screen grab (get RGB pixels)");
							CentralDebugging.timerFinish("MultiScreenMapper screen grab (get RGB pixels)");
							blankScreen = intScreenUtil.isBlank();
						}
						
					}
					
					CentralDebugging.timerStop("Screen Grab via MScreens");
					CentralDebugging.timerFinish("Screen Grab via MScreens");
					
				} else {

					CentralDebugging.timerStart("Screen Grab via JNI");
					screenUtil = ngrab;
					// The native grabber itself serves as screenUtil and is pointed at the clamped
					// area before any chunk is fetched from it.
					ngrab.updateGrabArea(grab_x, grab_y, grab_w, grab_h);
					
					if (allowWindowsContextualNonNativeGrabs) {
						if (!isWindowsContextualGrab) {
							long mostRecentInput = inputTracker.mostRecentAffectiveInput();
							// Probing waits until 750 ms have passed since the last affective
							// input, and runs only in the top-level pass so the nested pass cannot
							// recurse.
							if (System.currentTimeMillis()-mostRecentInput > 750) {
								contextualGrabSpec = getContextualGrabSpec(spec, getPointer(), screenUtil, new Rectangle(grab_x, grab_y, grab_w, grab_h));
								if (contextualGrabSpec!=null) {
									contextualGrabRect = contextualGrabSpec.getGrabRect();
								}
							}
						}
					}
					
					CentralDebugging.timerStop("Screen Grab via JNI");
					CentralDebugging.timerFinish("Screen Grab via JNI");
					
				}
			} catch (Exception e) {
				// A failed grab is logged and leaves screenUtil null, so no chunks are processed,
				// but the begin/end bracket still closes below.
				e.printStackTrace();
				screenUtil = null;
			}
			
			
			/** hacks **/
			boolean recordScreen = CentralDebugging.SCR_RECORD_SCREEN; //local recording of grab images
			
			if (CentralDebugging.MSG_VERBOSE)
				Debugger.info("got screen grab");
			
			CentralDebugging.multiTimerSectionComplete("ScreenChunkGrabber.processChanges", "Screen Grab");
			
			if (screenUtil==null) {
				if (CentralDebugging.MSG_VERBOSE)
					Debugger.info("screenUtil was null");
			} else {
				
				// chunksBegin gets the screen size and grab area before any chunk is read; when
				// mustSendAllChunks is true, every chunk is sent without sampling.
				filter.chunksBegin(scr_w, scr_h, grab_x, grab_y, grab_w, grab_h);
				boolean new_image = filter.mustSendAllChunks();
				
				// Filter code 51 selects 64-pixel chunks, 52 selects 32 and 53 selects 128; a
				// debug flag can force 256. Any other code sends nothing.
				if (fil==51||fil==52||fil==53) {
					Debugger.info("chunk filtering");
					int chunk_siz;
					if (fil==52) chunk_siz=32;
					else if (fil==53) chunk_siz=128;
					else chunk_siz=64;
					
					if (CentralDebugging.SCR_FORCE_LARGE_CHUNKS)
						chunk_siz = 256;
					
					int chunk_siz_half = chunk_siz/2;
					// Integer division plus one extra row and column covers partial edge chunks;
					// e.g. grab_w 200 with 64-pixel chunks gives columns at 0, 64, 128 and 192,
					// the last one 8 pixels wide.
					int chunk_cols = grab_w/chunk_siz;
					int chunk_rows = grab_h/chunk_siz;
					for (int cy=0; cy<chunk_rows+1;cy++) {
						for (int cx=0; cx<chunk_cols+1; cx++) {
							if (die) return;
							
							
							CentralDebugging.timerStart("Screen Filtering");
							int chunk_x = cx*chunk_siz; // actual x
							int chunk_y = cy*chunk_siz; // actual y
							
							boolean send_chunk = false;
							
							NonNativeLogicalArray deviceChunkArray = 
								screenUtil.fetchArray(
										chunk_x, 
										chunk_y, 
										Math.min(chunk_siz, grab_w-chunk_x),
										Math.min(chunk_siz, grab_h-chunk_y));
							
							// The filter's stored pixels for the same chunk, sized like the device
							// chunk so the two can be compared point by point.
							LogicalArray screenChunkArray = filter.getLogicalArrayForChunk(chunk_x, chunk_y, deviceChunkArray.getWidth(), deviceChunkArray.getHeight());
							
							
							if (!new_image) {
								
								// sample every other line at a random x within each 16 pixel span
								for (int dy=lineParity; dy<deviceChunkArray.getHeight(); dy+=2) {
									int dx=0;
									int random_space = 16;
									try {
										for (;dx<deviceChunkArray.getWidth(); dx+=random_space) {
											int xoff = dx+random.nextInt(Math.min(random_space, deviceChunkArray.getWidth()-dx));
											if (deviceChunkArray.getXY(xoff,dy)!=screenChunkArray.getXY(xoff,dy)){
												 send_chunk = true;
												 dx = deviceChunkArray.getWidth();
												 dy = deviceChunkArray.getHeight();
												 continue;
											 }
										}
									} catch (ArrayIndexOutOfBoundsException xx) {
										System.out.println(xx+" (y="+dy+",x="+dx+"+<="+random_space+")");
									}
								}
							} else
								send_chunk = true;
							
							CentralDebugging.timerStop("Screen Filtering");
							
							// Debug flags can force every chunk, or no chunk, to be sent
							// regardless of sampling.
							if ((send_chunk||CentralDebugging.SCR_FORCE_SEND_ALL_CHUNKS)&&!CentralDebugging.SCR_FORCE_SEND_NO_CHUNKS) {
								
								boolean immediateSend = false;  // this boolean flag is used to tell the client if it should flush this immediately because it is close to the mouse
								
								// Immediate-send hints are computed only when there is no
								// contextual area and this is not the contextual pass.
								if (contextualGrabSpec==null && !isWindowsContextualGrab) {
									// Chunk centre in screen coordinates; e.g. 64-pixel chunks
									// with the grab at (100,0) put chunk (64,0)'s centre at
									// (196,32).
									int testx = grab_x+chunk_x+chunk_siz_half;
									int testy = grab_y+chunk_y+chunk_siz_half;
									Point pointerPoint = getPointer();
									if (pointerPoint!=null) {
										if (pointNear(pointerPoint, testx, testy)) {
											immediateSend = true;
										}
									} else {
										if (pointNear(spec.lastKnownMousePos, testx, testy)) {
											immediateSend = true;
										}
									}
									
									if (pointNear(getCaret(), testx, testy))
										immediateSend = true;
								}
								
								boolean ignoreChunk = false;
								
								// Chunks touching the contextual area are left to the nested pass;
								// the full chunk_siz square is tested, even for smaller edge
								// chunks.
								if (contextualGrabSpec!=null) {
									Rectangle chunk = new Rectangle(grab_x+chunk_x, grab_y+chunk_y, chunk_siz, chunk_siz);
									if (chunk.intersects(contextualGrabRect))
										ignoreChunk = true;
								}
								
								if (!ignoreChunk) {
									CentralDebugging.timerStart("Cumulative Pixel Processing");
									proc.processPixels(spec, deviceChunkArray, screenChunkArray, grab_x+chunk_x, grab_y+chunk_y, immediateSend);
									CentralDebugging.timerStop("Cumulative Pixel Processing");
									CentralDebugging.timerStart("Screen Filter Updating");
									// Stores the chunk just sent as the filter's copy; ignored and
									// unchanged chunks keep their old stored pixels.
									filter.setLogicalArrayForPreviousChunk(deviceChunkArray);
									CentralDebugging.timerStop("Screen Filter Updating");
								}
							}
						}
					}
				} else {
					System.out.println("Unrecognised requested filtering type "+fil);
				}
				
				CentralDebugging.timerFinish("Screen Filtering");
				CentralDebugging.timerFinish("Screen Filter Updating");
				CentralDebugging.timerFinish("Cumulative Pixel Processing");
				
				// Pairs with chunksBegin above for every grab where screenUtil was obtained.
				filter.chunksFinished();
			}
			
			
			CentralDebugging.multiTimerSectionComplete("ScreenChunkGrabber.processChanges", "Filtering and sending");
		}
		
		// Runs after NATIVE_LOCK is released so the nested pass can take it again, and sends the
		// contextual area before endProcessingPixels closes the cycle.
		if (!isWindowsContextualGrab) {
			if (contextualGrabSpec!=null) {
				processChanges_synced(contextualGrabSpec, proc, true);
			}
		
			proc.endProcessingPixels(spec);
		}
		CentralDebugging.multiTimerSectionComplete("ScreenChunkGrabber.processChanges", "endProcessingPixels");
	}
	
	/**
	 * Pointer-nearness window: 64 pixels horizontally and 32 vertically.
	 */
	private static final int X_SCOPE = 32<<1;
	private static final int Y_SCOPE = 16<<1;
	
	/**
	 * True when p is non-null and the test point lies strictly inside the window; e.g. p (100,100)
	 * is near (163,131) but not near (164,100).
	 */
	private boolean pointNear(Point p, int testx, int testy) {
		if (p!=null && (Math.abs(testx-p.x) < X_SCOPE) && ((Math.abs(testy-p.y) < Y_SCOPE)))
			return true;
		else
			return false;
	}
	
	/**
	 * Benchmark: for column heights 5 to 50 in steps of 5, counts how many 1xN mapper grabs finish
	 * in one second, the same shape the contextual probes use.
	 */
	public static void main(String[] args) throws Exception {
		MultiScreenMapper mscreens = new MultiScreenMapper();
		
		for (int N=5; N<=50; N+=5) {
			Rectangle r = new Rectangle(0, 0, 1, N);
			
			System.out.println("Rect is "+r);
			System.out.println("Area is "+(r.width*r.height));
			
			// get 1 second's worth of grabs
			long t = System.currentTimeMillis()+1000L;
			long count = 0;
			while (System.currentTimeMillis()<t) {
				mscreens.getRGBPixels(r, false);
				count++;
			}
			System.out.println(count+" per second");
		}
		
		
	}
}
