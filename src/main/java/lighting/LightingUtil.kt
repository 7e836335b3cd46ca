package lighting

import landscape.LandscapeView

/** The landscape's lighting applied to colour transforms. */
class LightingUtil {
    companion object {
        /**
         * Lights [ct] as the landscape under [root] lights what stands [distance] meters away;
         * [kind] is "ground" or "light" (the context computes it).
         */
        fun applyLighting(root: LandscapeView.Root, ct: FloatArray, distance: Float, kind: String) {
            // Works on the view's own context, so it gives the same result as that view's
            // Lighting.applyTo.
            root.view.context.computeColorTransform(ct, distance, kind)
        }

        /** Lights [ct] by [lightModel] (a view's lighting) for what stands [distance] meters away. */
        fun applyLightColor(lightModel: LandscapeView.Lighting, ct: FloatArray, distance: Float, kind: String) {
            // Gives the same result as applyLighting with the root of the view the model came
            // from.
            lightModel.applyTo(ct, distance, kind)
        }
    }
}
