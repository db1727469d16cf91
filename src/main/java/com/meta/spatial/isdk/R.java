package com.meta.spatial.isdk;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int dot_cursor = 2130771968;

        private drawable() {
        }
    }

    public static final class id {
        public static int isdk_box_collider_class = 2130837574;
        public static int isdk_box_collider_offset = 2130837575;
        public static int isdk_box_collider_size = 2130837576;
        public static int isdk_curved_panel_class = 2130837577;
        public static int isdk_curved_panel_field_of_view = 2130837578;
        public static int isdk_grab_constraints_class = 2130837579;
        public static int isdk_grab_constraints_depth_min_max = 2130837580;
        public static int isdk_grab_constraints_lateral_min_max = 2130837581;
        public static int isdk_grab_constraints_lock_flags_value = 2130837582;
        public static int isdk_grab_constraints_max_grabbers = 2130837583;
        public static int isdk_grab_constraints_scale_min_max = 2130837584;
        public static int isdk_grab_constraints_vertical_min_max = 2130837585;
        public static int isdk_grab_filter_class = 2130837586;
        public static int isdk_grab_filter_hand_contact_palm = 2130837587;
        public static int isdk_grab_filter_hand_contact_pinch = 2130837588;
        public static int isdk_grab_filter_hand_distance_palm = 2130837589;
        public static int isdk_grab_filter_hand_distance_pinch = 2130837590;
        public static int isdk_grabbable_billboard_orientation = 2130837591;
        public static int isdk_grabbable_class = 2130837592;
        public static int isdk_grabbable_enabled = 2130837593;
        public static int isdk_grabbable_grab_state = 2130837594;
        public static int isdk_grabbable_movement_type = 2130837595;
        public static int isdk_grabbable_responsiveness = 2130837596;
        public static int isdk_panel_dimensions_class = 2130837597;
        public static int isdk_panel_dimensions_dimensions = 2130837598;
        public static int isdk_panel_dimensions_local_offset = 2130837599;
        public static int isdk_panel_grab_handle_class = 2130837600;
        public static int isdk_panel_grab_handle_color = 2130837601;
        public static int isdk_panel_grab_handle_grab_handle_collision_widths = 2130837602;
        public static int isdk_panel_grab_handle_outset = 2130837603;
        public static int isdk_panel_grab_handle_resize_corner_collision_inset = 2130837604;
        public static int isdk_panel_grab_handle_resize_corner_collision_sizes = 2130837605;
        public static int isdk_panel_grab_handle_scale_factor = 2130837606;
        public static int isdk_panel_grab_handle_z_offset = 2130837607;
        public static int isdk_panel_resize_active_resize_corner = 2130837608;
        public static int isdk_panel_resize_class = 2130837609;
        public static int isdk_panel_resize_enabled = 2130837610;
        public static int isdk_panel_resize_max_dimensions = 2130837611;
        public static int isdk_panel_resize_min_dimensions = 2130837612;
        public static int isdk_panel_resize_preserve_aspect_ratio = 2130837613;
        public static int isdk_panel_resize_resize_mode = 2130837614;
        public static int isdk_panel_resize_resize_sensitivity = 2130837615;
        public static int isdk_panel_resize_smoothing_decay_coefficient = 2130837616;
        public static int isdk_panel_resize_smoothing_enabled = 2130837617;
        public static int isdk_sphere_collider_class = 2130837618;
        public static int isdk_sphere_collider_radius = 2130837619;

        private id() {
        }
    }
}
