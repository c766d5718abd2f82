package com.fenmetec

import android.content.Context

/** The object that the page reaches as "AndroidInterface"; the app calls no member of it. */
class WebAppInterface(context: Context)
