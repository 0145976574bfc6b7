// Stand-in for Material Components' Chip, which the registries reachable here do not serve: a plain
// CheckBox, so that BlueprintRenderer's type checks compile and run. Not shipped in the library jar.
package com.google.android.material.chip

import android.content.Context
import android.widget.CheckBox

open class Chip(context: Context) : CheckBox(context)
