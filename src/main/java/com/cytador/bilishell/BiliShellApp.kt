/*
 * Registers a custom Application class that adds no behavior of its own.
 */
package com.cytador.bilishell

import android.app.Application

class BiliShellApp : Application()
