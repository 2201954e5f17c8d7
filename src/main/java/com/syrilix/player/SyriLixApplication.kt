/*
 * Application class that enables multidex through MultiDexApplication.
 */
package com.syrilix.player

import androidx.multidex.MultiDexApplication

class SyriLixApplication : MultiDexApplication()
