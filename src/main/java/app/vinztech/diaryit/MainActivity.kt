package app.vinztech.diaryit

import android.app.Activity

/**
 * The activity every widget tap starts, with a homeWidget:// URI and the home_widget LAUNCH
 * action. In the full app this is the Flutter activity, which reads that URI; Flutter is not part
 * of this code base, so here it is a plain activity.
 */
class MainActivity : Activity()
