/*
 * One category entry: checked state, name, integer flag, and icon and image strings.
 */
package jp.ne.telronor.voice.info

class CategoryInfo(var isChecked: Boolean, var categoryName: String?, var categoryFlg: Int, var categoryIcon: String?, var categoryImage: String?)
