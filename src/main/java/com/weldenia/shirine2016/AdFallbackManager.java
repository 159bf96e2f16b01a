/*
 * Sends Android activity lifecycle events to a fixed set of ad networks held in static fields, and
 * picks the next network when an ad needs a fallback. dispatchCreate, dispatchResume and
 * dispatchDestroy visit the networks in one fixed order and skip any field that is still null.
 * showNextFallback moves a shared static index along the chain, links the chosen network back to
 * this handler and shows it in the view found by its id. resetFallbackIndex rewinds the chain so
 * the next search starts again at position one.
 */
package com.weldenia.shirine2016;

import android.app.Activity;
import android.view.View;

@SuppressWarnings({ "UnusedDeclaration", "UnnecessaryLocalVariable" })
public final class AdFallbackManager implements FallbackHandler {
	
	// The network fields are static, so every instance of this class shares them; each stays null
	// until assigned, and the dispatch methods skip it while it is null.
	private static FallbackNetworkOne networkOne;
	
	private static FallbackNetworkTwo networkTwo;
	
	private static NullAdNetworkTwo nullNetworkTwo;
	
	private static FallbackNetworkThree networkThree;
	
	private static NullAdNetworkThree nullNetworkThree;
	
	private static FallbackNetworkFour networkFour;
	
	private static NullAdNetworkFour nullNetworkFour;
	
	private static NullAdNetworkOne nullNetworkOne;
	
	private static FallbackNetworkSix networkSix;
	
	private static NullAdNetworkFive nullNetworkFive;
	
	private static FallbackNetworkEight networkEight;
	
	// Created lazily by showNextFallback the first time position 1 is selected, and reused on
	// later calls.
	private static LeadBoltNetwork leadBolt;
	
	private static FallbackNetworkTen networkTen;
	
	private static FallbackNetworkTwelve networkTwelve;
	
	private static FallbackNetworkFifteen networkFifteen;
	
	// Toggleable networks
	
	/**
	 * When true, LeadBolt ads will be used.
	 */
	private static final boolean enableLeadBolt = false;
	
	private static final boolean loggingEnabled = false;
	
	/**
	 * The current position in the fallback chain.
	 */
	private static int fallbackIndex = 0;
	
	private static int slotC = -1;
	private static int slotD = -1;
	private static int slotE = -1;
	private static int slotF = -1;
	private static int slotG = -1;
	private static int slotH = -1;
	private static int slotI = 0;
	private static int slotJ = -1;
	private static int slotK = -1;
	private static int slotL = -1;
	private static int slotM = -1;
	private static int slotN = -1;
	private static int slotO = -1;
	private static int slotP = -1;
	private static int slotQ = -1;
	private static int slotR = -1;
	private static int slotS = -1;
	private static int slotT = -1;
	private static int slotU = -1;
	private static int slotV = -1;
	private static int slotW = -1;
	private static int slotX2 = -1;
	private static int slotY = -1;
	private static int slotZ = -1;
	private static int slotBigA = -1;
	private static int slotBigB = -1;
	private static int slotBigC = -1;
	private static int slotBigD = -1;
	private static int slotBigE = -1;
	private static int slotBigF = -1;
	private static boolean slotBigG = false;
	
	
	/** The maximum fallback index allowed. */
	private static final int maxFallbackIndex = Math.max((enableLeadBolt ? 1 : 0), 9);
	
	// Forwards onCreate to each assigned network; the order here matches dispatchResume and
	// dispatchDestroy, so every network sees create, resume and destroy in the same sequence.
	static void dispatchCreate(final Activity activity) {
		if (networkOne != null) networkOne.onCreate(activity);
		if (networkTwo != null) networkTwo.onCreate(activity);
		if (networkThree != null) networkThree.onCreate(activity);
		if (networkFour != null) networkFour.onCreate(activity);
		if (nullNetworkOne != null) nullNetworkOne.onCreate(activity);
		if (networkSix != null) networkSix.onCreate(activity);
		if (leadBolt != null) leadBolt.onCreate(activity);
		if (networkEight != null) networkEight.onCreate(activity);
		if (nullNetworkFour != null) nullNetworkFour.onCreate(activity);
		if (networkTen != null) networkTen.onCreate(activity);
		if (nullNetworkFive != null) nullNetworkFive.onCreate(activity);
		if (networkTwelve != null) networkTwelve.onCreate(activity);
		if (nullNetworkThree != null) nullNetworkThree.onCreate(activity);
		if (nullNetworkTwo != null) nullNetworkTwo.onCreate(activity);
		if (networkFifteen != null) networkFifteen.onCreate(activity);
	}
	
	// Calls getClass on each assigned network in the dispatch order and discards the result; no
	// network state changes.
	static void checkNetworksB() {
		if (networkOne != null) networkOne.getClass();
		if (networkTwo != null) networkTwo.getClass();
		if (networkThree != null) networkThree.getClass();
		if (networkFour != null) networkFour.getClass();
		if (nullNetworkOne != null) nullNetworkOne.getClass();
		if (networkSix != null) networkSix.getClass();
		if (leadBolt != null) leadBolt.getClass();
		if (networkEight != null) networkEight.getClass();
		if (nullNetworkFour != null) nullNetworkFour.getClass();
		if (networkTen != null) networkTen.getClass();
		if (nullNetworkFive != null) nullNetworkFive.getClass();
		if (networkTwelve != null) networkTwelve.getClass();
		if (nullNetworkThree != null) nullNetworkThree.getClass();
		if (nullNetworkTwo != null) nullNetworkTwo.getClass();
		if (networkFifteen != null) networkFifteen.getClass();
	}		
	
	// Forwards onResume to each assigned network, skipping null fields, in the same order as
	// dispatchCreate.
	static void dispatchResume(final Activity activity) {
		if (networkOne != null) networkOne.onResume(activity);
		if (networkTwo != null) networkTwo.onResume(activity);
		if (networkThree != null) networkThree.onResume(activity);
		if (networkFour != null) networkFour.onResume(activity);
		if (nullNetworkOne != null) nullNetworkOne.onResume(activity);
		if (networkSix != null) networkSix.onResume(activity);
		if (leadBolt != null) leadBolt.onResume(activity);
		if (networkEight != null) networkEight.onResume(activity);
		if (nullNetworkFour != null) nullNetworkFour.onResume(activity);
		if (networkTen != null) networkTen.onResume(activity);
		if (nullNetworkFive != null) nullNetworkFive.onResume(activity);
		if (networkTwelve != null) networkTwelve.onResume(activity);
		if (nullNetworkThree != null) nullNetworkThree.onResume(activity);
		if (nullNetworkTwo != null) nullNetworkTwo.onResume(activity);
		if (networkFifteen != null) networkFifteen.onResume(activity);
	}		
	
	// Same walk as checkNetworksB: getClass on each non-null network, with the result discarded.
	static void checkNetworksC() {
		if (networkOne != null) networkOne.getClass();
		if (networkTwo != null) networkTwo.getClass();
		if (networkThree != null) networkThree.getClass();
		if (networkFour != null) networkFour.getClass();
		if (nullNetworkOne != null) nullNetworkOne.getClass();
		if (networkSix != null) networkSix.getClass();
		if (leadBolt != null) leadBolt.getClass();
		if (networkEight != null) networkEight.getClass();
		if (nullNetworkFour != null) nullNetworkFour.getClass();
		if (networkTen != null) networkTen.getClass();
		if (nullNetworkFive != null) nullNetworkFive.getClass();
		if (networkTwelve != null) networkTwelve.getClass();
		if (nullNetworkThree != null) nullNetworkThree.getClass();
		if (nullNetworkTwo != null) nullNetworkTwo.getClass();
		if (networkFifteen != null) networkFifteen.getClass();
	}
	
	// Forwards onDestroy to each assigned network; the static fields still reference the networks
	// afterwards, since nothing here clears them.
	static void dispatchDestroy(final Activity activity) {
		if (networkOne != null) networkOne.onDestroy(activity);
		if (networkTwo != null) networkTwo.onDestroy(activity);
		if (networkThree != null) networkThree.onDestroy(activity);
		if (networkFour != null) networkFour.onDestroy(activity);
		if (nullNetworkOne != null) nullNetworkOne.onDestroy(activity);
		if (networkSix != null) networkSix.onDestroy(activity);
		if (leadBolt != null) leadBolt.onDestroy(activity);
		if (networkEight != null) networkEight.onDestroy(activity);
		if (nullNetworkFour != null) nullNetworkFour.onDestroy(activity);
		if (networkTen != null) networkTen.onDestroy(activity);
		if (nullNetworkFive != null) nullNetworkFive.onDestroy(activity);
		if (networkTwelve != null) networkTwelve.onDestroy(activity);
		if (nullNetworkThree != null) nullNetworkThree.onDestroy(activity);
		if (nullNetworkTwo != null) nullNetworkTwo.onDestroy(activity);
		if (networkFifteen != null) networkFifteen.onDestroy(activity);
	}
	
	// Empty body, so calling it has no effect.
	static void onIdle() {
	}
	
	// Setting the index to 0 makes the next showNextFallback start its search at position 1, the
	// head of the chain.
	@Override
	public final void resetFallbackIndex() {
		fallbackIndex = 0;
	}
	
	// Finds the next usable network after the current position and shows it inside parent; a null
	// parent makes the call do nothing and leaves the index untouched.
	@Override
	public final void showNextFallback(final Activity activity, final View parent) {
		if (parent != null) {
			
			// Pick next ad network
			
			AdNetwork network;
			
			// skip to next index in fallback chain and start from there
			
			int i = fallbackIndex + 1;
			// The index moves before the search, so the next call starts one position further on
			// even when nothing is found; from 0, for example, the index becomes 1 and stays 1 if
			// no network is picked.
			fallbackIndex = i;
			
			while (true) {
				// maxFallbackIndex is Math.max(0, 9) = 9 while enableLeadBolt is false, so the
				// search ends with no network once i passes 9.
				if (i > maxFallbackIndex) {
					network = null;
					break;
				}
				
				// Only position 1 can yield a network, and only when enableLeadBolt is true. With
				// it false, i runs 1, 2, up to 10 and the loop exits through the bound check with
				// network null.
				if (!enableLeadBolt || i != 1) {
					i++;
					continue;
				}
				
				// When a network is picked, the index moves to its position, so the following call
				// resumes the search after it.
				fallbackIndex = i;

				if (leadBolt == null) {
					leadBolt = new LeadBoltNetwork();
				}

				network = leadBolt;
				break;
			}
			
			// The handler link and the fallback flag are set before showInView, so both are in
			// place when the network displays.
			if (network != null) {
				network.fallbackHandler = this;
				network.isFallback = true;
			}
		
			// find view and show in view to make ad appear
	
			if (network != null) {
				// The network's view id is looked up under parent; if no such view exists, the ad
				// is not shown and the index keeps its new value.
				final View adContainer = ViewFinder.findView(parent, network.getViewId());
		
				if (adContainer != null) {
					network.showInView(activity, adContainer);
				}
			}
		}
	}
}
