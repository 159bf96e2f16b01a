// Stand-in for the LeadBolt ad network's banner (its SDK is not part of this build): it has no ad to show.
package com.weldenia.shirine2016;

final class LeadBoltNetwork extends NoAdNetwork {
}
