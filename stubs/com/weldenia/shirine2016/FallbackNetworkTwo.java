// Stand-in for an outside ad network of the fallback chain (its SDK is not part of this build): it has no ad to show.
package com.weldenia.shirine2016;

final class FallbackNetworkTwo extends NoAdNetwork {
}
