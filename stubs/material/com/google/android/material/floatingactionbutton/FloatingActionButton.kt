// Stand-in for Material Components' FloatingActionButton, which the registries reachable here do
// not serve: a plain ImageButton, so that BlueprintRenderer's type checks compile and run. Not
// shipped in the library jar.
package com.google.android.material.floatingactionbutton

import android.content.Context
import android.widget.ImageButton

open class FloatingActionButton(context: Context) : ImageButton(context)
