package com.obrivex.android.ui
