package com.lorrolin.barcafcnews247

/**
 * One row of the side menu: MhHome builds them, CellMenu draws them. ix points into the server
 * data behind the row (languages, More pages, sub-categories).
 */
class ObjMenu(var title: String?, type: String?, var iconId: Int, var ix: Int, var marginLeft: Int) {
    var type: String = type ?: ""
    var isSpaceTop = false
    var isSpaceBottom = false
    var isBorderTop = false
    var isBorderBottom = false
}
