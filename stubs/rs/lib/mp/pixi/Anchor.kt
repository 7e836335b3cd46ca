// Stand-in for the engine library's anchor (rs.lib.mp.pixi.Anchor): the code only declares fields
// of this type.
package rs.lib.mp.pixi

class Anchor
